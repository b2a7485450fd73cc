package com.lanvebex.vplm.config.util;

import java.util.Map;
import matrix.db.Context;

public class ConfigJob {
    public ConfigJob(String arg0, String arg1, Map<String,Object> arg2) { }
    public Object run(Context arg0) { throw new UnsupportedOperationException(); }
    public void setDescription(String arg0) { }
    public void setTitle(String arg0) { }
}
