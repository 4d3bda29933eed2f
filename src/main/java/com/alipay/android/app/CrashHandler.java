package com.alipay.android.app;

import transaction.ServiceRegistry;
import logging.Logger;
import util.ErrorReporter;

 class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  final MspService service;
  
  CrashHandler(MspService paramMspService) {
    this.service = paramMspService;
  }
  
  public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
    // Clears all registered sessions before logging and reporting, so none stays registered after
    // the crash.
    ServiceRegistry.getInstance().clear();
    Logger.getInstance().logException(paramThrowable, "uncatch crash");
    ErrorReporter.report(paramThrowable);
  }
}
