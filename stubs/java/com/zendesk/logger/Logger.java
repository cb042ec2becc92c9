// Stand-in for the Zendesk Support SDK's com.zendesk.logger.Logger (the SDK is not served by
// Maven Central). Only the members the project calls; messages go to android.util.Log.
package com.zendesk.logger;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public static void w(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public static void e(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
