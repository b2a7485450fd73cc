package com.lanvebex.vplm.config.appservices.interfaces;

import com.calnera.apps.domain.util.MqlUtil;
import matrix.db.Context;
import matrix.util.MatrixException;

/** Questions on the kernel's schema dictionary. */
public class ConfigInfraDicoAccess {

    /**
     * Whether the type (object type or relationship type name) is the given type or derives from it.
     * Anything that is not a type name, such as an object id, is not a kind of any type: readers of
     * dumps rely on it to tell the ids of a row from the type names that follow them.
     */
    public static boolean isKindOfType(Context context, String typeName, String type) throws MatrixException {
        if (typeName == null || typeName.isEmpty() || type == null || type.isEmpty()) return false;
        String kindOf = MqlUtil.mqlCommand(context, "print type $1 select $2 dump", typeName, "kindof[" + type + "]");
        return "TRUE".equalsIgnoreCase(kindOf.trim());
    }
}
