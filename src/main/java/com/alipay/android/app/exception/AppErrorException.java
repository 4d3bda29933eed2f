/*
 * A checked exception with no fields of its own, declared by view inflation and binding.
 */
package com.alipay.android.app.exception;

public class AppErrorException extends Exception {
}
