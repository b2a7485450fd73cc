/*
 * A checked exception that carries an EnumCfgException code next to its message. Its constructors
 * take either a plain message or a wrapped cause. The static builders turn an engine exception
 * into an ErrorConfigEngineOutput CfgException, with a message localized through
 * ConfigErrorMessageService.
 */
package com.lanvebex.plm.config.expression.exception;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import matrix.db.Context;

/** An error of the configuration modeler, with its code. */
public class CfgException extends Exception {

    private final EnumCfgException code;

    public CfgException(EnumCfgException code, String message) {
        super(message);
        this.code = code;
    }

    public CfgException(Exception cause, EnumCfgException code) {
        // Reuses the cause's message as this exception's message.
        this(cause, code, cause.getMessage());
    }

    public CfgException(Exception cause, EnumCfgException code, String message) {
        super(message, cause);
        this.code = code;
    }

    public EnumCfgException getCode() {
        return code;
    }

    public static CfgException buildFromCfgEngineException_withNLSErrorMsg(Context context, CfgEngineException engineException) {
        // Passing null for objectId means no suffix is added to the message.
        return buildFromCfgEngineException_withParameterizedNLSErrorMsg(context, engineException, null, null);
    }

    /** The engine's message, looked up in the ExpressionStringResource bundle when it is a key there. */
    public static CfgException buildFromCfgEngineException_withParameterizedNLSErrorMsg(Context context, CfgEngineException engineException, String objectId, Object parameters) {
        // The engine's message serves as both lookup key and default, so a message that is not a
        // bundle key is kept unchanged.
        String message = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource", engineException.getMessage(), engineException.getMessage());
        if (objectId != null) {
            // Example: objectId "X1" turns message "Bad" into "Bad (X1)".
            message = message + " (" + objectId + ")";
        }
        return new CfgException(engineException, EnumCfgException.ErrorConfigEngineOutput, message);
    }
}
