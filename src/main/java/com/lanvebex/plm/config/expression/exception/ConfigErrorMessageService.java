package com.lanvebex.plm.config.expression.exception;

import com.calnera.apps.domain.util.EnoviaResourceBundle;
import java.util.Map;
import matrix.db.Context;

/** Error messages in the user's language, read from a resource bundle of the product. */
public class ConfigErrorMessageService {

    /** The message of the key in the bundle; the default message when the bundle has no such key. */
    public static String getNLSErrorMessage(Context context, String bundle, String key, String defaultMessage) {
        String message = null;
        try {
            message = EnoviaResourceBundle.getProperty(context, bundle, context.getLocale(), key);
        } catch (Exception e) {
            // no such bundle or key: the default message is used
        }
        return message == null || message.isEmpty() ? defaultMessage : message;
    }

    /**
     * As getNLSErrorMessage, with "{objectId}" replaced by the object's id and each "{name}" by the
     * value given for that name.
     */
    public static String getParameterizedNLSErrorMessage(Context context, String bundle, String key, String defaultMessage, String objectId,
            Map<String, String> parameters) {
        String message = getNLSErrorMessage(context, bundle, key, defaultMessage);
        if (objectId != null) {
            message = message.replace("{objectId}", objectId);
        }
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                message = message.replace("{" + parameter.getKey() + "}", String.valueOf(parameter.getValue()));
            }
        }
        return message;
    }
}
