package com.tallerex.discounts.utils;

import android.content.Context;

/**
 * Uncaught-exception handler: prints the error, then hands it on to the handler that was the
 * default before this one was installed.
 */
public class MyException implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;
    private final Context context;

    public MyException(Context context) {
        this.context = context;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        System.err.println(context.getPackageName() + ": uncaught exception in " + thread.getName());
        ex.printStackTrace();
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, ex);
    }
}
