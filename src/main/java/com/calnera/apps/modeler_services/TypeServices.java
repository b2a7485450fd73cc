package com.calnera.apps.modeler_services;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import matrix.db.Context;

/** Which instance (connection) types can carry an effectivity, and on which storage schema. */
public class TypeServices {

    /** Instances of the second schema (ER): their effectivity is on the connection, with the effectivity framework interface. */
    public static boolean isInstanceTypeERFilterable(Context context, String instanceType) throws Exception {
        return ConfigInfraDicoAccess.isKindOfType(context, instanceType, "EBOM");
    }

    /** Instances of the first schema (IRPC): their effectivity is an object owned by the parent reference. */
    public static boolean isInstanceTypeIRPCFilterable(Context context, String instanceType) throws Exception {
        return ConfigInfraDicoAccess.isKindOfType(context, instanceType, "VPMInstance");
    }

    /** Instances that can carry unified effectivities: those of either schema. */
    public static boolean isInstanceTypeUnifiedFilterable(Context context, String instanceType) throws Exception {
        return isInstanceTypeIRPCFilterable(context, instanceType) || isInstanceTypeERFilterable(context, instanceType);
    }
}
