/* Stand-in for the domain framework's EnoviaResourceBundle: messages of the product's .properties bundles on the classpath. */
package com.calnera.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import matrix.db.Context;
import matrix.util.MatrixException;

public class EnoviaResourceBundle {
    /** The message of the key in the bundle for the locale; MatrixException when the bundle or key is missing. */
    public static String getProperty(Context context, String bundle, Locale locale, String key) throws MatrixException {
        try {
            return ResourceBundle.getBundle(bundle, locale == null ? Locale.ENGLISH : locale).getString(key);
        } catch (MissingResourceException e) {
            throw new MatrixException("No message '" + key + "' in bundle '" + bundle + "'");
        }
    }
}
