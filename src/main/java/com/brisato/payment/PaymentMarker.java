package com.brisato.payment;

/**
 * 
 * 占位接口
 *
 */
public interface PaymentMarker {
}
