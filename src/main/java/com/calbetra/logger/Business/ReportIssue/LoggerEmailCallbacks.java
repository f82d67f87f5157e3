package com.calbetra.logger.Business.ReportIssue;

/**
 * Result of a LoggerEmailTask, delivered on the main thread.
 */
public interface LoggerEmailCallbacks {

    void onSuccessListener();

    void onErrorListener(String error);
}
