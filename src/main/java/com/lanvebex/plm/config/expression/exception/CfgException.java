package com.lanvebex.plm.config.expression.exception;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import matrix.db.Context;

public class CfgException extends Exception {
    public CfgException(EnumCfgException arg0, String arg1) { }
    public CfgException(Exception arg0, EnumCfgException arg1) { }
    public CfgException(Exception arg0, EnumCfgException arg1, String arg2) { }
    public static CfgException buildFromCfgEngineException_withNLSErrorMsg(Context arg0, CfgEngineException arg1) { throw new UnsupportedOperationException(); }
    public static CfgException buildFromCfgEngineException_withParameterizedNLSErrorMsg(Context arg0, CfgEngineException arg1, String arg2, Object arg3) { throw new UnsupportedOperationException(); }
}
