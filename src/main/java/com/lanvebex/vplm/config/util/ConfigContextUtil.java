package com.lanvebex.vplm.config.util;

import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import matrix.db.Context;
import matrix.util.MatrixException;

/** User switches of a session: work as the User Agent until close(). */
public class ConfigContextUtil {

    private final Context context;
    private final String traceLayer;
    private boolean closed;

    private ConfigContextUtil(Context context, String traceLayer) {
        this.context = context;
        this.traceLayer = traceLayer;
    }

    /** The user who opened the session, even while it works as another user. */
    public static String getLoggedInUsername(Context context) {
        return context.getSessionUser();
    }

    /** Makes the session work as the User Agent; close() gives the session its user back. */
    public static ConfigContextUtil switchToUserAgent(Context context, String traceLayer) {
        String userAgent = PropertyUtil.getSchemaProperty(context, "person_UserAgent");
        ConfigTrace.Trace(traceLayer, "Switching from " + context.getUser() + " to " + userAgent);
        ContextUtil.pushContext(context, userAgent, "", "");
        return new ConfigContextUtil(context, traceLayer);
    }

    /** Pops the User Agent pushed by switchToUserAgent (once). */
    public void close() throws MatrixException {
        if (closed) return;
        closed = true;
        ContextUtil.popContext(context);
        ConfigTrace.Trace(traceLayer, "Back to " + context.getUser());
    }
}
