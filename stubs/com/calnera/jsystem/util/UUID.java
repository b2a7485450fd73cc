/* Stand-in for the platform's UUID: new unique ids. */
package com.calnera.jsystem.util;

public class UUID {
    /** A new random UUID as 32 uppercase hex characters. */
    public static String getNewUUIDHEXString() {
        return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
