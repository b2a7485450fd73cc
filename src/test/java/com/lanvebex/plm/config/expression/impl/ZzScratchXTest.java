package com.lanvebex.plm.config.expression.impl;

import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.effectivity.ConfigurationExpressionAnalysisServices;
import java.util.Set;
import java.util.UUID;
import matrix.db.Context;
import org.junit.jupiter.api.Test;

class ZzScratchXTest {
    @Test
    void scratch() throws Exception {
        Context ctx = new Context("Designer", "VPLMProjectLeader");
        String name = "Bike" + UUID.randomUUID();
        String model = MqlUtil.mqlCommand(ctx, "add bus $1 $2 $3 select $4 dump $5", "Model", name, "", "physicalid", "|");
        String[] mv = new String[4];
        for (int i = 1; i <= 3; i++) {
            mv[i] = MqlUtil.mqlCommand(ctx, "add bus $1 $2 $3 $4 $5 select $6 dump $7", "Hardware Product", name + "-V" + i, "A", "Node Index", "" + i, "physicalid", "|");
            MqlUtil.mqlCommand(ctx, "add connection $1 from $2 to $3", i == 1 ? "Main Product" : "Products", model, mv[i]);
        }
        String xml = "<CfgApplicabilityExpression xmlns=\"urn:com:lanvebex:config\"><Expression><XGraph><Context HolderName=\"" + name + "\"><Range Type=\"ProductState\" FromId=\"" + mv[2] + "\"/></Context></XGraph></Expression></CfgApplicabilityExpression>";
        String ca = MqlUtil.mqlCommand(ctx, "add bus $1 $2 $3 $4 $5 select $6 dump $7", "Change Action", "CA" + UUID.randomUUID(), "", "Applicability Expression", xml, "physicalid", "|");
        ConfigurationExpressionAnalysisServices s = new ConfigurationExpressionAnalysisServices();
        System.out.println("BOUNDS1 " + s.getEvolutionExpressionBoundAnalysis(ctx, Set.of(ca), false));
        System.out.println("BOUNDS2 " + s.getevolutionExpressionBoundAnalysis(ctx, new String[] { ca }, true));
        System.out.println("CF " + MqlUtil.mqlCommand(ctx, "print bus $1 select $2 dump $3", ca, "attribute[Compiled Expression]", "|"));
    }
}
