package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import matrix.db.Context;

public class ConfigDictionaryServices {
    public static String TYPE_CHANGE_ACTION;
    public ConfigDictionaryServices() { }
    public IConfigExpressionServices.ExpressionContext generateExpressionContextFromModels(Context arg0, List arg1) { throw new UnsupportedOperationException(); }
    public void useCache(boolean arg0) { }
}
