package com.lanvebex.vplm.config.appservices.interfaces;

import com.calnera.apps.domain.util.MqlUtil;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Configured references: reference types whose models come from their "Configuration Context"
 * paths, activated per type by declaring the "ConfiguredReference" interface on that type.
 */
public class ConfiguredReferenceServices {

    static final String INTERFACE_CONFIGURED_REFERENCE = "ConfiguredReference";

    /** Whether the type is a kind of one of the types the ConfiguredReference interface is declared on. */
    public static boolean isConfiguredReferenceActivatedForType(Context context, String type) throws MatrixException {
        if (type == null || type.isEmpty()) return false;
        String types = MqlUtil.mqlCommand(context, "print interface $1 select $2 dump $3", INTERFACE_CONFIGURED_REFERENCE, "type", "|");
        for (String activatedType : types.split("\\|")) {
            if (!activatedType.isEmpty() && ConfigInfraDicoAccess.isKindOfType(context, type, activatedType)) return true;
        }
        return false;
    }
}
