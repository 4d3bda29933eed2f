/*
 * Serves as the thread's last-resort handler for uncaught exceptions: it clears the shared service
 * registry, then logs the throwable and reports it.
 */
package com.alipay.android.app;

import transaction.ServiceRegistry;
import logging.Logger;
import util.ErrorReporter;

 class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  final MspService service;
  
  CrashHandler(MspService service) {
    this.service = service;
  }
  
  public void uncaughtException(Thread thread, Throwable throwable) {
    ServiceRegistry.getInstance().clear();
    Logger.getInstance().logException(throwable, "uncatch crash");
    ErrorReporter.report(throwable);
  }
}
