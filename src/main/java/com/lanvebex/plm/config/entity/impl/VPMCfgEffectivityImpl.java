/*
 * Wraps one effectivity object known only by its id and reads or writes it straight in the
 * database on each call, with no cached state. generateFullExpressionCfgData reads the object's
 * SemanticRelations into a ConfigNavListOfEffectivityData, as the list reader does. It joins them
 * with the caller's binary expression and copies the resulting ordered criteria lists back into
 * the caller's ExpressionCfgData. createDependencies goes the other way, handing the expression to
 * the same save that writes lists of filterables. deleteAllSemanticRelations removes only the
 * relations, while delete removes the object itself.
 */
package com.lanvebex.plm.config.entity.impl;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.services.SemanticRelationsServices;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.plm.config.filterable.list.ConfigNavSaveListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.HashMap;
import java.util.Map;
import matrix.db.Attribute;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.util.StringList;

/**
 * The VPMCfgEffectivity object holding the effectivity of one IRPC instance: its binary expression
 * (VPMCfgCoreExpression.V_Expression) and the SemanticRelations to the instance and to the criteria,
 * models and changes of the expression.
 */
public class VPMCfgEffectivityImpl {

    private static final String LOGGER = "ConfigExpressionModeler";
    /**
     * This id is used as the select key of the database reads, as the object id of the Oxid when
     * relations are deleted and as the argument of "delete bus".
     */
    private final String effectivityID;

    public VPMCfgEffectivityImpl(Context context, String effectivityID) {
        this.effectivityID = effectivityID;
    }

    public Attribute getAttribute(Context context, String attributeName) throws CfgException {
        String select = "attribute[" + attributeName + "]";
        try {
            // A one-element id array is queried, so element 0 is the row of this effectivity.
            BusinessObjectWithSelect row = (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(context, new String[] { effectivityID }, StringList.create(select)).getElement(0);
            return new Attribute(new AttributeType(attributeName), row.getSelectData(select));
        } catch (Exception e) {
            // Any failure, the read or the wrapping of its value, reaches the caller as a
            // CfgException with ErrorGetSetData.
            throw new CfgException(e, EnumCfgException.ErrorGetSetData);
        }
    }

    /** Fills the ordered lists of the expression data from the SemanticRelations, and the changes it depends on. */
    public void generateFullExpressionCfgData(Context context, IConfigExpressionServices.ExpressionCfgData exprData, Map<String, IConfigOperand> operands) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "generateFullExpressionCfgData");
        ConfigNavListOfEffectivityData data = readSemanticRelations(context);
        // The binary expression is taken from the caller's exprData rather than read from the
        // object, so the compiled form passed next must belong to that same expression.
        data.effectivityBinaryExpression = exprData.exprDefinition;
        IConfigExpressionServices.ExpressionCfgData read = data.generateExpressionCfgData(context, exprData.exprCompiledForm);
        // Only the three ordered criteria lists are written back; the other fields of exprData
        // keep the values the caller gave.
        exprData.listOfOrderedCriteriaUUID = read.listOfOrderedCriteriaUUID;
        exprData.listOfOrderedCriteriaDictionaries = read.listOfOrderedCriteriaDictionaries;
        exprData.listOfOrderedImpactingCriteria = read.listOfOrderedImpactingCriteria;
        // The current operands are passed in and the result is merged, so an entry returned for an
        // existing key replaces the caller's one.
        operands.putAll(data.getConfigOperands(context, operands));
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Writes the binary expression and rebuilds the SemanticRelations of the effectivity from the expression
     * data, with the same save as the lists of filterables.
     */
    public void createDependencies(Context context, IConfigExpressionServices.ExpressionCfgData exprData, String instancePID) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createDependencies");
        // The save works on maps keyed by instance physicalid; here each of the three maps holds
        // one entry under instancePID, and that entry's effectivity is this object.
        ConfigNavListOfInstanceData instance = new ConfigNavListOfInstanceData();
        instance.instancePID = instancePID;
        Map<String, ConfigNavListOfInstanceData> instances = new HashMap<>();
        instances.put(instancePID, instance);
        Map<String, String> effectivities = new HashMap<>();
        effectivities.put(instancePID, effectivityID);
        Map<String, IConfigExpressionServices.ExpressionCfgData> binaries = new HashMap<>();
        binaries.put(instancePID, exprData);
        new ConfigNavSaveListOfFilterables(context, instances, effectivities, null, new HashMap<>(), false).saveExpressions(binaries);
        ConfigTrace.TraceOut(LOGGER);
    }

    public void deleteAllSemanticRelations(Context context) throws Exception {
        // The Oxid gives the type VPMCfgEffectivity and the business object kind; the effectivity
        // object itself stays.
        SemanticRelationsServices.getSRServices().deleteSR(context, new Oxid(effectivityID, "VPMCfgEffectivity", BaseKind.businessobject));
    }

    /** Deletes the effectivity object, with its owner connection and its SemanticRelations. */
    public void delete(Context context) throws CfgException {
        ConfigTrace.Trace(LOGGER, "deleting the effectivity " + effectivityID);
        try {
            // Only this object's id is named; the owner connection and relations the doc comment
            // names go with it through this one command.
            MqlUtil.mqlCommand(context, "delete bus $1", new String[] { effectivityID });
        } catch (Exception e) {
            throw new CfgException(e, EnumCfgException.ErrorGetSetData);
        }
    }

    /** The SemanticRelations of the effectivity, read as the list reader reads them. */
    private ConfigNavListOfEffectivityData readSemanticRelations(Context context) throws Exception {
        ConfigNavListOfEffectivityData data = new ConfigNavListOfEffectivityData();
        data.effectivityID = effectivityID;
        // All eight lists start empty so that a caller always gets lists, never null, even when
        // the object has no SemanticRelation.
        data.SRPIDs = new StringList();
        data.SRLIDs = new StringList();
        data.SRTypes = new StringList();
        data.SR1PIDs = new StringList();
        data.SR1LIDs = new StringList();
        data.SR1Types = new StringList();
        data.SRAppIndexes = new StringList();
        data.SRRoles = new StringList();
        BusinessObjectWithSelect row = (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(context, new String[] { effectivityID },
                StringList.create("physicalid", "paths[SemanticRelation].path.id")).getElement(0);
        data.effectivityPID = row.getSelectData("physicalid");
        StringList pathIDs = row.getSelectDataList("paths[SemanticRelation].path.id");
        // With no path, data carries only the ids and the empty lists.
        if (pathIDs == null || pathIDs.isEmpty()) return data;
        StringList selects = StringList.create("element[0].physicalid", "element[0].logicalid", "element[0].type", "element[1].physicalid",
                "element[1].logicalid", "element[1].type", "attribute[AppIndex]", "attribute[RoleSemantics]");
        // Each path appends exactly one value to each of the eight lists, so index i in every list
        // describes the same SemanticRelation: the SR lists take element[0], the SR1 lists
        // element[1].
        for (Object o : Path.getSelectPathData(context, pathIDs.toArray(new String[0]), selects)) {
            PathWithSelect path = (PathWithSelect) o;
            data.SRPIDs.add(path.getSelectData("element[0].physicalid"));
            data.SRLIDs.add(path.getSelectData("element[0].logicalid"));
            data.SRTypes.add(path.getSelectData("element[0].type"));
            data.SR1PIDs.add(path.getSelectData("element[1].physicalid"));
            data.SR1LIDs.add(path.getSelectData("element[1].logicalid"));
            data.SR1Types.add(path.getSelectData("element[1].type"));
            data.SRAppIndexes.add(path.getSelectData("attribute[AppIndex]"));
            data.SRRoles.add(path.getSelectData("attribute[RoleSemantics]"));
        }
        // For example, two SemanticRelations give eight lists of two entries each, in the order
        // returned by getSelectPathData.
        return data;
    }
}
