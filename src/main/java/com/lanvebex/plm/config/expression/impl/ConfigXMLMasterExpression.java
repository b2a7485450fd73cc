package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * An expression given by its XML, such as the range of an authoring context. The XML names its models
 * (Context HolderName); the expression is the same whatever the domain it is used on.
 */
public class ConfigXMLMasterExpression implements IMasterExpression {

    private static final String LOGGER = "ConfigExpressionModeler";

    /** The XML, "" for no expression. */
    protected String xml;

    /** The models the XML names and the current user can read; null until read. */
    private List<String> attachedModels = null;

    /** Whether the XML names a model the current user cannot read (or that does not exist). */
    private boolean someModelNotReadable = false;

    public ConfigXMLMasterExpression(String xml) {
        this.xml = xml == null ? "" : xml;
    }

    @Override
    public String getExpression(Context context, EnumTypeExpr type) throws Exception {
        if (type == EnumTypeExpr.TypeXSLTransformed && !xml.isEmpty()) {
            return ConfigExpressionXMLServices.formatExpression(context, xml, Map.of("CompactView", "false"));
        }
        return xml;
    }

    @Override
    public String getExpression(Context context, CfgDomain domain, EnumTypeExpr type) throws Exception {
        return getExpression(context, type);
    }

    /** The XML; it names its criteria by name and id, which is its description. */
    @Override
    public String getExpressionAndDescription(Context context, EnumTypeExpr type, boolean withoutPAndOIssues) throws Exception {
        return getExpression(context, type);
    }

    @Override
    public List<String> getAttachedModels(Context context) throws Exception {
        readModels(context);
        return attachedModels;
    }

    /** A context with the dictionaries of the models of the XML loaded. */
    @Override
    public ExpressionContext getExpressionContext(Context context) throws Exception {
        ExpressionContext expressionContext = new ExpressionContext();
        new ConfigPartialDictionaryLoader(true).computePartialExpressionContextList(context, expressionContext, xml.isEmpty() ? new String[0] : new String[] { xml },
                new ExpressionCfgData[0], new ArrayList<>(getAttachedModels(context)), true);
        return expressionContext;
    }

    /** Whether the XML names a model that the current user cannot read. */
    protected boolean isSomeModelNotReadable(Context context) throws Exception {
        readModels(context);
        return someModelNotReadable;
    }

    private void readModels(Context context) throws Exception {
        if (attachedModels != null) {
            return;
        }
        List<String> models = new ArrayList<>();
        if (xml.isEmpty()) {
            attachedModels = models;
            return;
        }
        boolean notReadable = false;
        // value: [read status, model physicalid]
        for (Map.Entry<String, StringList> model : ConfigurationNavigationServices.getModelContextIdsFromXML(context, xml, true).entrySet()) {
            StringList readInfos = model.getValue();
            if ("ReadSuccess".equals(readInfos.get(0))) {
                if (!models.contains(readInfos.get(1))) {
                    models.add(readInfos.get(1));
                }
            } else {
                ConfigTrace.Trace(LOGGER, "The model " + model.getKey() + " of the expression cannot be read: " + readInfos.get(0));
                notReadable = true;
            }
        }
        attachedModels = models;
        someModelNotReadable = notReadable;
    }
}
