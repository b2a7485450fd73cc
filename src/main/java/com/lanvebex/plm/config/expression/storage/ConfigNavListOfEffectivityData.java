package com.lanvebex.plm.config.expression.storage;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * The effectivity object (VPMCfgEffectivity) of an IRPC instance as read from the database: its binary
 * expression and, in parallel lists, the SemanticRelations it owns (element[0] and element[1] of each
 * path, its AppIndex and RoleSemantics). The expression data rebuilds the ordered lists from them:
 * <ul>
 * <li>CFG_ExpressionCriteriaReference: the criteria (the option of a [Configuration Options, option] path,
 * otherwise element[0]);</li>
 * <li>CFG_CriteriaModelReference: the models (criteria dictionaries);</li>
 * <li>CFG_ExpressionImpactingCriteriaReference4: the changes;</li>
 * </ul>
 * each ordered by AppIndex.
 */
public class ConfigNavListOfEffectivityData {

    static final String ROLE_CRITERIA = "CFG_ExpressionCriteriaReference";
    static final String ROLE_MODELS = "CFG_CriteriaModelReference";
    static final String ROLE_IMPACTING_CRITERIA = "CFG_ExpressionImpactingCriteriaReference4";

    public StringList SR1LIDs;
    public StringList SR1PIDs;
    public StringList SR1Types;
    public StringList SRAppIndexes;
    public StringList SRLIDs;
    public StringList SRPIDs;
    public StringList SRRoles;
    public StringList SRTypes;
    public Map<String,IConfigOperand> configOperands;
    public String effectivityBinaryExpression;
    public String effectivityID;
    public String effectivityPID;
    public IConfigExpressionServices.ExpressionCfgData expressionData;

    public ConfigNavListOfEffectivityData() { }

    /**
     * The expression data of the effectivity, built once from the binary expression, the instance compiled
     * form and the SemanticRelations; data set directly (copies) is returned as it is.
     */
    public IConfigExpressionServices.ExpressionCfgData generateExpressionCfgData(Context context, String instanceCompiledForm) {
        if (expressionData == null) {
            IConfigExpressionServices.ExpressionCfgData data = new IConfigExpressionServices.ExpressionCfgData();
            data.exprCompiledForm = instanceCompiledForm == null ? "" : instanceCompiledForm;
            data.exprDefinition = effectivityBinaryExpression;
            data.listOfOrderedCriteriaUUID = criteriaOfRole(ROLE_CRITERIA);
            data.listOfOrderedCriteriaDictionaries = criteriaOfRole(ROLE_MODELS);
            data.listOfOrderedImpactingCriteria = criteriaOfRole(ROLE_IMPACTING_CRITERIA);
            expressionData = data;
        }
        return expressionData;
    }

    /** The changes among the impacting criteria of the effectivity, looked up once (alreadyFound is the cache by physicalid). */
    public Map<String,IConfigOperand> getConfigOperands(Context context, Map<String,IConfigOperand> alreadyFound) {
        if (configOperands == null) {
            List<String> changes = expressionData != null ? expressionData.listOfOrderedImpactingCriteria : criteriaOfRole(ROLE_IMPACTING_CRITERIA);
            configOperands = retrieveChangeOperands(context, changes, alreadyFound);
        }
        return configOperands;
    }

    /** Puts the target change in place of the source one among the impacting criteria (in memory only). */
    public void replaceSourceCAByTargetCA(String sourceCAPID, String targetCAPID) {
        for (int i = 0; SRRoles != null && SRPIDs != null && i < SRRoles.size() && i < SRPIDs.size(); i++) {
            if (ROLE_IMPACTING_CRITERIA.equals(SRRoles.get(i)) && sourceCAPID.equals(SRPIDs.get(i))) SRPIDs.set(i, targetCAPID);
        }
        if (expressionData != null) replaceAll(expressionData.listOfOrderedImpactingCriteria, sourceCAPID, targetCAPID);
        if (configOperands != null && configOperands.containsKey(sourceCAPID)) configOperands = null;
    }

    /** The criterion of each SemanticRelation of the role, in AppIndex order. */
    private ArrayList<String> criteriaOfRole(String role) {
        List<String[]> found = new ArrayList<>();
        for (int i = 0; SRRoles != null && i < SRRoles.size(); i++) {
            if (!role.equals(SRRoles.get(i))) continue;
            String option = valueAt(SR1PIDs, i);
            String criterion = option.isEmpty() ? valueAt(SRPIDs, i) : option;
            if (!criterion.isEmpty()) found.add(new String[] { valueAt(SRAppIndexes, i), criterion });
        }
        found.sort(Comparator.comparingLong(entry -> appIndex(entry[0])));
        ArrayList<String> criteria = new ArrayList<>();
        for (String[] entry : found) criteria.add(entry[1]);
        return criteria;
    }

    private static long appIndex(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    private static String valueAt(List<String> list, int index) {
        return list != null && index < list.size() && list.get(index) != null ? list.get(index) : "";
    }

    static void replaceAll(List<String> list, String source, String target) {
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            if (source.equals(list.get(i))) list.set(i, target);
        }
    }

    /**
     * The configuration operands of the given changes, by physicalid. Each change is looked up in the
     * cache first, otherwise retrieved from the database and cached; ids that are not changes are left out.
     */
    public static Map<String,IConfigOperand> retrieveChangeOperands(Context context, Collection<String> changePIDs, Map<String,IConfigOperand> cache) {
        Map<String,IConfigOperand> operands = new LinkedHashMap<>();
        if (changePIDs == null) return operands;
        for (String changePID : changePIDs) {
            if (changePID == null || changePID.isEmpty()) continue;
            IConfigOperand operand = cache == null ? null : cache.get(changePID);
            if (operand == null) {
                try {
                    Object change = ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(context, changePID);
                    if (change instanceof IConfigOperand) operand = (IConfigOperand) change;
                } catch (Exception e) {
                    ConfigTrace.Trace("ConfigExpressionModeler", "the criterion " + changePID + " is not a change : " + e.getMessage());
                }
                if (operand != null && cache != null) cache.put(changePID, operand);
            }
            if (operand != null) operands.put(changePID, operand);
        }
        return operands;
    }
}
