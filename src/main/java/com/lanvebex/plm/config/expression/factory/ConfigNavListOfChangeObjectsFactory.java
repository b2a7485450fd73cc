package com.lanvebex.plm.config.expression.factory;

import java.util.List;
import matrix.db.Context;

public class ConfigNavListOfChangeObjectsFactory {
    public ConfigNavListOfChangeObjectsFactory() { }
    public IConfigNavListOfChangeObjects createListOfChangeObjects(Context arg0, List<String> arg1) { throw new UnsupportedOperationException(); }
}
