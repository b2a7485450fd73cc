package com.lanvebex.plm.config.expression.storage;

import com.calnera.apps.effectivity.ConfiguredEntity;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * An ER instance as read from the database: the attributes of the effectivity framework interface on the
 * instance connection, its configuration contexts and named effectivities (the changes it depends on),
 * and its parent reference.
 */
public class ConfigNavListOfERInstanceData {
    public Map<String,IConfigOperand> configOperands;
    public IConfigExpressionServices.ExpressionCfgData expressionData;
    public StringList instanceConfigContextModelVersions;
    public StringList instanceConfigContexts;
    public String instanceEffCompiledForm;
    public String instanceEffCriteriaDictionary;
    public String instanceEffExpressionBinary;
    public String instanceEffImpactingCriteria;
    public String instanceEffOrderedCriteria;
    public String instanceEffectivityExpression;
    public String instanceEffectivityIndexes;
    public String instanceEffectivityTypes;
    public String instanceExternalID;
    public String instanceHasConfigEffectivity;
    public String instanceID;
    public StringList instanceNamedEffectivities;
    public String instancePID;
    public String instanceType;
    public boolean isOrderedCriteriaInModelOrder;
    public String referenceCfgItf;
    public String referenceEffKind;
    public String referenceID;
    public String referenceName;
    public String referencePID;
    public String referenceRevision;
    public String referenceType;

    public ConfigNavListOfERInstanceData() { }

    /**
     * The expression data of the instance, built once from the stored attributes: the ordered criteria
     * attribute holds the models (dictionaries), the ordered criteria dictionary attribute the criteria.
     * Data set directly (copies) is returned as it is. Null when the instance has no effectivity (as for IRPC).
     */
    public IConfigExpressionServices.ExpressionCfgData generateExpressionCfgData(Context context) {
        if (expressionData == null && !"TRUE".equalsIgnoreCase(instanceHasConfigEffectivity)) {
            return null;
        }
        if (expressionData == null) {
            IConfigExpressionServices.ExpressionCfgData data = new IConfigExpressionServices.ExpressionCfgData();
            data.exprCompiledForm = instanceEffCompiledForm == null ? "" : instanceEffCompiledForm;
            data.exprDefinition = instanceEffExpressionBinary;
            data.listOfOrderedCriteriaDictionaries = listOf(context, instanceEffOrderedCriteria);
            data.listOfOrderedCriteriaUUID = listOf(context, instanceEffCriteriaDictionary);
            data.listOfOrderedImpactingCriteria = listOf(context, instanceEffImpactingCriteria);
            expressionData = data;
        }
        return expressionData;
    }

    /**
     * The changes the effectivity depends on (its named effectivities, else its impacting criteria), looked
     * up once; null when there is none. alreadyFound is the cache by physicalid.
     */
    public Map<String,IConfigOperand> retrieveChanges(Context context, Map<String,IConfigOperand> alreadyFound) {
        if (configOperands == null) {
            IConfigExpressionServices.ExpressionCfgData data = generateExpressionCfgData(context);
            List<String> changes = instanceNamedEffectivities != null && !instanceNamedEffectivities.isEmpty() ? instanceNamedEffectivities
                    : data != null ? data.listOfOrderedImpactingCriteria : new ArrayList<>();
            Map<String,IConfigOperand> operands = ConfigNavListOfEffectivityData.retrieveChangeOperands(context, changes, alreadyFound);
            configOperands = operands.isEmpty() ? null : operands;
        }
        return configOperands;
    }

    /** Puts the target change in place of the source one among the changes of the instance (in memory only). */
    public void replaceSourceCAByTargetCA(String sourceCAPID, String targetCAPID) {
        ConfigNavListOfEffectivityData.replaceAll(instanceNamedEffectivities, sourceCAPID, targetCAPID);
        if (expressionData != null) ConfigNavListOfEffectivityData.replaceAll(expressionData.listOfOrderedImpactingCriteria, sourceCAPID, targetCAPID);
        if (configOperands != null && configOperands.containsKey(sourceCAPID)) configOperands = null;
    }

    private static ArrayList<String> listOf(Context context, String delimited) {
        return delimited == null || delimited.isEmpty() ? new ArrayList<>() : new ArrayList<>(ConfiguredEntity.getListFromDelimitedString(context, delimited));
    }
}
