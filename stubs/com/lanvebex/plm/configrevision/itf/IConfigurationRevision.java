/*
 * Stand-in for the configuration-revision application's revision object: a frozen or in-work photo of
 * the effectivities of the instances of a structure, held in the in-memory kernel.
 */
package com.lanvebex.plm.configrevision.itf;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import java.util.Map;
import matrix.db.Context;

public interface IConfigurationRevision {
    /** The photo of every instance of the revision, keyed by instance physicalid. */
    Map<String, IConfigurationRevision.configurationRevisionExpressions> getConfigurationRevisionExpressions(Context context, EnumTypeExpr typeOfExpression) throws Exception;

    /** The photo of one instance: its evolution and variant expressions and the lower-level revision of its child. */
    class configurationRevisionExpressions {
        public String EvolutionExpression;
        public String VariantExpression;
        public String nextLevelCPID;
    }
}
