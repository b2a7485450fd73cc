package com.lanvebex.vplm.config.appservices.interfaces;

public class ConfigTrace {
    public static void StackTrace(String arg0, int arg1) { }
    public static void Trace(String arg0, String arg1) { }
    public static void Trace(String arg0, Exception arg1) { }
    public static void Trace(String arg0, String arg1, Exception arg2) { }
    public static void TraceIn(String arg0, String arg1) { }
    public static void TraceIn(String arg0, String arg1, String arg2) { }
    public static void TraceOut(String arg0) { }
    public static boolean areTracesOn(String arg0) { throw new UnsupportedOperationException(); }
}
