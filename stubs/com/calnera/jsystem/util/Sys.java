/* Stand-in for the platform's Sys: environment variables. */
package com.calnera.jsystem.util;

public class Sys {
    /** The value of the environment variable, null if unset. */
    public static String getEnvEx(String name) {
        return System.getenv(name);
    }
}
