package com.lanvebex.vplm.config.enums;

import java.util.Optional;
import matrix.db.Context;

public class DictionaryElementType {
    public static Optional<DictionaryElementType> getTypeIfDictionaryElement(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
}
