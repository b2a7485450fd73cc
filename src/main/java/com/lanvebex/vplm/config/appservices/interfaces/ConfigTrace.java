/*
 * Writes layer-tagged trace lines to standard error when that layer is enabled. TraceIn and
 * TraceOut share a per-thread depth that indents the lines, so each TraceIn needs one TraceOut on
 * the same thread.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.Arrays;

/**
 * Trace channel of the configuration services. Silent unless the environment variable
 * CFG_TRACES names the layer (a comma-separated list of layers, or "all"); then each trace
 * goes to standard error, indented by the depth of TraceIn/TraceOut.
 */
public class ConfigTrace {

    /**
     * Read once at class load, and names must match exactly: "a, b" enables " b", not "b".
     */
    private static final String LAYERS = System.getenv("CFG_TRACES");

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public static boolean areTracesOn(String layer) {
        return LAYERS != null && (LAYERS.equals("all") || Arrays.asList(LAYERS.split(",")).contains(layer));
    }

    private static void print(String layer, String text) {
        if (areTracesOn(layer)) {
            // A negative depth, left by extra TraceOut calls, indents nothing; depth 2 gives four
            // spaces.
            System.err.println("[" + layer + "] " + "  ".repeat(Math.max(0, DEPTH.get())) + text);
        }
    }

    public static void Trace(String layer, String text) {
        print(layer, text);
    }

    public static void Trace(String layer, Exception exception) {
        print(layer, "Exception: " + exception);
    }

    public static void Trace(String layer, String text, Exception exception) {
        print(layer, text + " - Exception: " + exception);
    }

    public static void TraceIn(String layer, String method) {
        print(layer, "> " + method);
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void TraceIn(String layer, String method, String details) {
        TraceIn(layer, method + " " + details);
    }

    public static void TraceOut(String layer) {
        // Depth drops first so the "<" line lines up with its "> method" line.
        DEPTH.set(DEPTH.get() - 1);
        print(layer, "<");
    }

    public static void StackTrace(String layer, int depth) {
        if (areTracesOn(layer)) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Starting at index 2 skips getStackTrace and StackTrace itself, so depth 3 prints
            // three frames.
            for (int i = 2; i < Math.min(stack.length, depth + 2); i++) {
                print(layer, "  at " + stack[i]);
            }
        }
    }
}
