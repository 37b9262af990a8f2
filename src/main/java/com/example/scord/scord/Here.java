package com.example.scord.scord;

/**
 * Where a log line comes from: the caller's file and line, as "(File.java:12)".
 */
class Here {
    static String At() {
        // Element 0 is this method and element 1 its caller, also when that is a thread's run().
        StackTraceElement E = new Throwable().getStackTrace()[1];
        return "(" + E.getFileName() + ":" + E.getLineNumber() + ")";
    }
}
