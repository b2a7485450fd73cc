package com.lanvebex.vplm.config.enums;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import java.util.Optional;
import matrix.db.Context;
import matrix.util.MatrixException;

/** The kinds of configuration dictionary elements (the criteria an effectivity is written with). */
public enum DictionaryElementType {
    MODEL("Model"),
    MODEL_VERSION("Products"),
    CONFIGURATION_FEATURE("Configuration Feature"),
    CONFIGURATION_OPTION("Configuration Option"),
    MANUFACTURING_PLAN("Manufacturing Plan"),
    MILESTONE("Milestone");

    private final String baseType;

    DictionaryElementType(String baseType) {
        this.baseType = baseType;
    }

    /** The kind of dictionary element objects of this type are, or empty when they are none. */
    public static Optional<DictionaryElementType> getTypeIfDictionaryElement(Context context, String typeName) throws MatrixException {
        for (DictionaryElementType element : values()) {
            if (ConfigInfraDicoAccess.isKindOfType(context, typeName, element.baseType)) return Optional.of(element);
        }
        return Optional.empty();
    }
}
