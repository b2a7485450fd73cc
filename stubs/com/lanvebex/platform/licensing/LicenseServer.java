/*
 * Stand-in for the licence server that the configuration services ask before a licensed command.
 * No licence server can be had here, so this one always refuses: nothing grants a licence.
 */
package com.lanvebex.platform.licensing;

public final class LicenseServer {

    private LicenseServer() {
    }

    /** Whether the user holds the licence feature: never, here. */
    public static boolean isGranted(String user, String feature) {
        return false;
    }
}
