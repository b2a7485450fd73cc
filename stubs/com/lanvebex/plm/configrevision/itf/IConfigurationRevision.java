package com.lanvebex.plm.configrevision.itf;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import java.util.Map;
import matrix.db.Context;

public interface IConfigurationRevision {
    Map<String,IConfigurationRevision.configurationRevisionExpressions> getConfigurationRevisionExpressions(Context arg0, EnumTypeExpr arg1) throws Exception;

    class configurationRevisionExpressions {
        public String EvolutionExpression;
        public String VariantExpression;
        public String nextLevelCPID;
    }
}
