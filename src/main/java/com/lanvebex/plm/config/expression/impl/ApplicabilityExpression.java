/*
 * Reads a change action's name, applicability XML and compiled form in one database select, and
 * exposes them to the expression engine. When the XML is present but the compiled form is not, the
 * constructor compiles the form and stores it on the change. Later methods work only from the
 * fields the constructor filled. getExpressionBoundsForEvolution hands the compiled form to the
 * analysis services, and getImpactedFilterables gathers instance ids reached from the change
 * through three kinds of links. compile builds a context that knows only this change and asks the
 * engine to constrain an empty effectivity by it.
 */
package com.lanvebex.plm.config.expression.impl;

import com.calnera.apps.domain.util.PropertyUtil;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IApplicabilityExpression;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgChangeRefPublicationStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEvolutionBounds;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * The applicability of a change action: the XML of its attribute "Applicability Expression" and its
 * compiled form, attribute "Compiled Expression" (computed and stored here when missing).
 */
public class ApplicabilityExpression extends ConfigXMLMasterExpression implements IApplicabilityExpression {

    private static final String LOGGER = "ConfigExpressionModeler";

    static final String ATTRIBUTE_APPLICABILITY = "Applicability Expression";
    static final String ATTRIBUTE_COMPILED_FORM = "Compiled Expression";

    private final String changePID;
    private final String changeName;
    private String compiledForm;
    private final boolean readOnlyForCurrentUser;

    public ApplicabilityExpression(Context context, HolderBusExpression change) throws Exception {
        // Starts from an empty XML; the inherited xml field is filled from the database a few
        // lines below.
        super("");
        ConfigTrace.TraceIn(LOGGER, "ApplicabilityExpression");
        try {
            changePID = change.getPhysicalId(context);
            // A null or empty physical id means the holder has no database object, so nothing
            // could be selected.
            if (changePID == null || changePID.isEmpty()) {
                throw new CfgException(EnumCfgException.ErrorObjectNotFound, "The change has no applicability: it does not exist");
            }
            String applicabilitySelect = "attribute[" + ATTRIBUTE_APPLICABILITY + "]";
            String compiledSelect = "attribute[" + ATTRIBUTE_COMPILED_FORM + "]";
            // One id is passed, so the result holds a single row, read with getElement(0); all
            // three values come from that same read.
            BusinessObjectWithSelect row = (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(context, new String[] { changePID },
                    StringList.create("name", applicabilitySelect, compiledSelect)).getElement(0);
            changeName = row.getSelectData("name");
            xml = row.getSelectData(applicabilitySelect);
            compiledForm = row.getSelectData(compiledSelect);
            // Evaluated once, after xml is set; isApplicabilityReadOnlyForCurrentUser then returns
            // this stored value without asking again.
            readOnlyForCurrentUser = isSomeModelNotReadable(context);
            // Compiles only when the XML is present and the compiled form is missing. With an
            // empty XML the compiled form stays empty, and getExpressionBoundsForEvolution then
            // returns null.
            if (!xml.isEmpty() && compiledForm.isEmpty()) {
                compiledForm = compile(context);
                // Writes the compiled form back to the change, so a later construction reads it
                // and does not compile again.
                change.setAttribute(context, ATTRIBUTE_COMPILED_FORM, compiledForm);
            }
            ConfigTrace.Trace(LOGGER, "Change " + changeName + " (" + changePID + ") applicability: " + xml);
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    /** The change as an expression context knows it. */
    public ChangeRefData generateChangeRefData(Context context) {
        ChangeRefData change = new ChangeRefData();
        change.UUID = changePID;
        change.name = changeName;
        // The status is always set to unpublished here, whatever the change's actual state is.
        change.publicationStatus = CfgChangeRefPublicationStatus.CFG_PUBSTATUS_UNPUBLISHED;
        change.XMLExpression = xml;
        return change;
    }

    /** The applicability XML as stored, whatever models the current user may read (for the dictionary loader). */
    public String getExpressionWithoutPAndOIssues(Context context, EnumTypeExpr type) throws Exception {
        // Delegates to the inherited getExpressionAndDescription with its flag set to true.
        return getExpressionAndDescription(context, type, true);
    }

    /** True when the applicability names a model the current user cannot read: it may not be used to operate. */
    public boolean isApplicabilityReadOnlyForCurrentUser() {
        return readOnlyForCurrentUser;
    }

    /** Per model, the evolution intervals of the applicability; null when it has none. */
    @Override
    public CfgEvolutionBounds getExpressionBoundsForEvolution(Context context, boolean onlyModelVersions) throws Exception {
        // No compiled form means no applicability, so the engine is not called.
        if (compiledForm.isEmpty()) {
            return null;
        }
        // The engine reads the compiled form in the context returned by the inherited
        // getExpressionContext.
        return ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(context))
                .getEvolutionBounds(getExpressionContext(context), compiledForm, onlyModelVersions);
    }

    /**
     * The instances whose effectivity history uses this change: ER instances (NamedEffectivityUsage to the
     * change), IRPC instances (their effectivity object refers to the change) and, when asked, instances
     * with unified effectivities (the change is among their impacting criteria).
     */
    @Override
    public List<String> getImpactedFilterables(Context context, boolean withUnifiedEffectivities) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "getImpactedFilterables");
        // A LinkedHashSet drops an instance found through more than one route and keeps the order
        // in which instances were found.
        Set<String> instances = new LinkedHashSet<>();
        try {
            // ER instances: dependency connections from the instance connection to the change
            String erSelect = "to[" + PropertyUtil.getSchemaProperty("relationship_NamedEffectivityUsage") + "].fromrel.physicalid";
            BusinessObjectWithSelect change = (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(context, new String[] { changePID },
                    new StringList(erSelect)).getElement(0);
            // Gives one id for each NamedEffectivityUsage connection pointing to the change.
            instances.addAll(change.getSelectDataList(erSelect));

            // IRPC instances: semantic relations of the effectivity objects
            List<String> effectivities = new ArrayList<>();
            PathQuery query = new PathQuery();
            query.setVaultPattern("*");
            query.setPathType("SemanticRelation");
            // Selects the semantic paths whose last element is the change, in any vault.
            query.setCriterion(PathQuery.ENDS_WITH_ANY, Arrays.asList(changePID));
            // The iterator fetches 60 paths per page and must be closed, which the finally block
            // below does.
            PathQueryIterator paths = query.getIterator(context, StringList.create("attribute[RoleSemantics]", "owner.physicalid"), (short) 60, null, false);
            try {
                while (paths.hasNext()) {
                    PathWithSelect path = (PathWithSelect) paths.next();
                    // Keeps only paths with this role; their owners are the effectivity objects
                    // that refer to the change.
                    if ("CFG_ExpressionImpactingCriteriaReference4".equals(path.getSelectData("attribute[RoleSemantics]"))) {
                        effectivities.add(path.getSelectData("owner.physicalid"));
                    }
                }
            } finally {
                paths.close();
            }
            // Skips the second read when no effectivity object refers to the change.
            if (!effectivities.isEmpty()) {
                List<String> pathIds = new ArrayList<>();
                // Collects the ids of every semantic path of each effectivity object, in one batch
                // read.
                for (Object row : BusinessObject.getSelectBusinessObjectData(context, effectivities.toArray(new String[0]),
                        new StringList("paths[SemanticRelation].path.id"))) {
                    pathIds.addAll(((BusinessObjectWithSelect) row).getSelectDataList("paths[SemanticRelation].path.id"));
                }
                for (PathWithSelect path : Path.getSelectPathData(context, pathIds.toArray(new String[0]),
                        StringList.create("attribute[RoleSemantics]", "element[0].physicalid"))) {
                    // Of these paths, only those with the filterable role give an instance: the
                    // path's first element.
                    if ("CFG_FilterableObjectReference7".equals(path.getSelectData("attribute[RoleSemantics]"))) {
                        instances.add(path.getSelectData("element[0].physicalid"));
                    }
                }
            }

            // unified effectivities: the change is listed on the instance connection
            if (withUnifiedEffectivities) {
                RelationshipQuery relQuery = new RelationshipQuery();
                relQuery.setVaultPattern("*");
                relQuery.setRelationshipType("*");
                // Reads every relationship carrying the UnifiedEffectivity interface and filters
                // them in Java below, so the cost grows with their total count.
                relQuery.setWhereExpression("interface[UnifiedEffectivity] == TRUE");
                RelationshipQueryIterator rels = relQuery.getIterator(context,
                        StringList.create("physicalid", "attribute[UnifiedEffectivity.EffImpactingCriteria]"), (short) 100, null, false);
                try {
                    while (rels.hasNext()) {
                        RelationshipWithSelect rel = (RelationshipWithSelect) (Object) rels.next();
                        String impacting = rel.getSelectData("attribute[UnifiedEffectivity.EffImpactingCriteria]");
                        // The attribute is split on commas and compared as exact ids. For example,
                        // "A,B" matches changePID "B", but an item with a surrounding space would
                        // not match.
                        if (impacting != null && Arrays.asList(impacting.split(",")).contains(changePID)) {
                            instances.add(rel.getSelectData("physicalid"));
                        }
                    }
                } finally {
                    rels.close();
                    // The query is closed as well as its iterator.
                    relQuery.close(context);
                }
            }
            // Removes the empty id that a select with no value can give.
            instances.remove("");
            ConfigTrace.Trace(LOGGER, "Instances impacted by " + changePID + " : " + instances);
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
        return new ArrayList<>(instances);
    }

    /** The applicability compiled by the engine: the change constraining "no effectivity". */
    private String compile(Context context) throws Exception {
        ExpressionContext expressionContext = getExpressionContext(context);
        ChangeRefData change = generateChangeRefData(context);
        expressionContext.addChangeRefData(Arrays.asList(changePID), Arrays.asList(change));
        IConfigExpressionOperationServices operations = ConfigServicesToolbox.getExpressionOperationServices(context,
                ConfigExpressionXMLServices.getXSDPath(context), false);
        // The first argument array holds a single new ExpressionCfgData, and element 0 of the
        // result is its outcome.
        return operations.performOperation(IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, expressionContext,
                new ExpressionCfgData[] { new ExpressionCfgData() }, change, null)[0].exprCompiledForm;
    }
}
