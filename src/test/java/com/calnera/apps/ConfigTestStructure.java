package com.calnera.apps;

import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import matrix.db.Context;

/**
 * A small configured product structure in the in-memory kernel, as a host puts it in: a model (unique
 * name) with versions V1..V3 and a feature Color with options Red and Blue, a configured root reference
 * attached to the model with instances of child references, and a change action applicable from V2 on.
 */
public class ConfigTestStructure {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    public final Context context;
    public final String modelName;
    public final String model;
    public final List<String> versions = new ArrayList<>();
    public final String color;
    public final String red;
    public final String blue;
    public final String root;
    public final List<String> instances = new ArrayList<>();
    public final String changeAction;

    /**
     * @param instanceType "VPMInstance" (first schema), "EBOM" (second schema)
     * @param unified whether the root reference has an xRevision context (unified storage)
     */
    public ConfigTestStructure(String instanceType, boolean unified, int instanceCount) throws Exception {
        context = new Context("Alice", "VPLMProjectLeader");
        modelName = "Bike" + COUNTER.incrementAndGet();
        model = object("Model", modelName);
        for (int i = 1; i <= 3; i++) {
            versions.add(object("Hardware Product", modelName + " V" + i, "Node Index", String.valueOf(i)));
            connect("Products", model, versions.get(i - 1));
        }
        color = object("Configuration Feature", modelName + " Color");
        red = mql("add bus $1 $2 $3 select physicalid dump", "Configuration Option", "Red", modelName);
        blue = mql("add bus $1 $2 $3 select physicalid dump", "Configuration Option", "Blue", modelName);
        connect("Configuration Features", model, color);
        connect("Configuration Options", color, red);
        connect("Configuration Options", color, blue);

        root = object("EBOM".equals(instanceType) ? "Part" : "VPMReference", modelName + " Root");
        for (int i = 0; i < instanceCount; i++) {
            instances.add(connect(instanceType, root, object("VPMReference", modelName + " Child" + i)));
        }
        IConfiguredEntity rootEntity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context).CreateConfiguredEntity(context, root);
        rootEntity.attachModels(context, List.of(model));
        rootEntity.enableCriterias(context, List.of(Criteria.STATES, Criteria.FEATURES));
        if (unified) {
            connect("xRevisionContext", root, object("xRevision Graph Master", modelName + " Graph"));
        }
        changeAction = changeAction("<Range Type=\"ProductState\" FromName=\"" + modelName + " V2\"/>");
    }

    /** A change action applicable where the body says, allowed to change the root reference. */
    public String changeAction(String body) throws Exception {
        String pid = object("Change Action", "CA" + COUNTER.incrementAndGet(), "Applicability Expression",
                "<CfgApplicabilityExpression xmlns=\"urn:com:lanvebex:config\"><Expression><XGraph><Context HolderName=\"" + modelName + "\">" + body
                        + "</Context></XGraph></Expression></CfgApplicabilityExpression>");
        connect("Change Affected Item", pid, root);
        return pid;
    }

    /** An effectivity XML of the structure's model. */
    public String effectivity(String body) {
        return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression><Context HolderName=\"" + modelName + "\">" + body
                + "</Context></Expression></CfgEffectivityExpression>";
    }

    /** A leaf selecting model version n (1..3). */
    public String version(int n) {
        return "<Single Type=\"ProductState\" Name=\"" + modelName + " V" + n + "\"/>";
    }

    /** A leaf selecting an option of Color: "Red" or "Blue". */
    public String option(String name) {
        return "<Single Type=\"Option\" Name=\"" + name + "\" FeatureName=\"" + modelName + " Color\"/>";
    }

    public IConfigNavListOfFilterables list(String... instancePIDs) throws Exception {
        return ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterablesFromPIDs(context, List.of(instancePIDs));
    }

    /** Sets whole (change-driven domain) effectivities on classic storage: instance pid, XML, pid, XML... */
    public void setEffectivities(String... instancePIDsAndXMLs) throws Exception {
        Map<String, List<CfgExpressionDomain>> effectivities = new HashMap<>();
        String[] pids = new String[instancePIDsAndXMLs.length / 2];
        for (int i = 0; i < instancePIDsAndXMLs.length; i += 2) {
            pids[i / 2] = instancePIDsAndXMLs[i];
            effectivities.put(instancePIDsAndXMLs[i], List.of(CfgExpressionDomain.set(instancePIDsAndXMLs[i + 1], CfgDomain.CFG_DOMAIN_CONFIG_CHANGE)));
        }
        if (!list(pids).setExpressions(context, effectivities)) {
            throw new IllegalStateException("effectivities not set");
        }
    }

    public String mql(String command, String... values) throws Exception {
        return MqlUtil.mqlCommand(context, command, values);
    }

    public String object(String type, String name, String... attributes) throws Exception {
        StringBuilder command = new StringBuilder("add bus $1 $2 $3");
        String[] values = new String[3 + attributes.length];
        values[0] = type;
        values[1] = name;
        values[2] = "A";
        for (int i = 0; i < attributes.length; i++) {
            command.append(" $").append(4 + i);
            values[3 + i] = attributes[i];
        }
        return mql(command + " select physicalid dump", values);
    }

    public String connect(String type, String from, String to) throws Exception {
        return mql("add connection $1 from $2 to $3 select physicalid dump", type, from, to);
    }
}
