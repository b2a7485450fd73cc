/*
 * Holds one instance's effectivity as engine binaries, together with a copy of the binaries it was
 * built from, and changes them through ADD, CUT and EXTEND operations or per-domain sets. Every
 * change first checks the readOnly flag. It then builds an ExpressionContext from the
 * applicabilities of the changes in the history and the dictionaries they need, and refuses the
 * change when that context is read only. Changes are found in a shared operand map, or read from
 * the database when missing. New binaries pass through complete() before they replace the current
 * ones, and the context used is cached for later reads of the operation stack. Engine services are
 * created on first use from xsdPath.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.CfgExpressionIsInvalidatedException;
import com.lanvebex.plm.config.expression.exception.CfgInvalidOperationEffectivitiesDoNotIntersectException;
import com.lanvebex.plm.config.expression.exception.CfgWarningProjectedExpressionIsInvalidated;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperationStack;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCtxtUsageMode;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.util.ConfigFlagManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

/**
 * The effectivity of one instance: its binaries (compiled form, XML and ordered lists), the changes of its
 * history by physical id, and the operations on it, all computed by the expression engine.
 */
public class ConfigEffectivityMasterExpressionImpl implements IFilterableExpression, IConfigPrivateExpression {

    private static final String LOGGER = "ConfigExpressionModeler";

    /**
     * The XSD path from which each engine service is created on first use.
     */
    private final String xsdPath;
    /**
     * The current effectivity; each path that assigns it goes through complete() or copy(), so its
     * compiled form and lists are not null.
     */
    private ExpressionCfgData binaries;
    /** The binaries the expression was made from (its stored state). */
    private ExpressionCfgData sourceBinaries;
    /**
     * Passed to the engine as the model array; null or empty passes null.
     */
    private List<String> attachedModels;
    /** The changes of the history by physical id (shared with the filterable that made the expression). */
    private Map<String, IConfigOperand> operands;
    /** Whether an operation whose projected result is empty is reported. */
    private boolean checkProjectedExpression = true;
    /** A read-only expression refuses every change. */
    private boolean readOnly = false;
    /**
     * When true, setExpressions treats the instance as having no effectivity, whatever the
     * binaries hold; any successful change resets it.
     */
    private boolean instWithoutEff = false;
    /**
     * The key of the single-entry map sent to the engine; "instance" is used when it is null.
     */
    private String instancePID = null;
    /**
     * Used only in error and trace messages.
     */
    private String displayIdentifiers = "";
    private IConfiguredEntity parentReference = null;
    private IConfigExpressionServices expressionServices = null;
    private IConfigExpressionOperationServices operationServices = null;
    private IConfigExpressionAnalysisServices analysisServices = null;
    /**
     * The context of the last computation, returned by getPartialExpressionContext until new
     * binaries clear it or another computation replaces it.
     */
    private ExpressionContext partialContext = null;

    /** A copy of another expression. */
    public ConfigEffectivityMasterExpressionImpl(Context context, String xsdPath, IConfigPrivateExpression source) throws Exception {
        this.xsdPath = xsdPath;
        // A source of this class is copied deeply for the binaries and lists, but the parent
        // reference, services and cached context are shared.
        if (source instanceof ConfigEffectivityMasterExpressionImpl) {
            ConfigEffectivityMasterExpressionImpl from = (ConfigEffectivityMasterExpressionImpl) source;
            binaries = copy(from.binaries);
            sourceBinaries = copy(from.sourceBinaries);
            attachedModels = from.attachedModels == null ? null : new ArrayList<>(from.attachedModels);
            // A new map, so changes added to the copy do not reach the source map, although both
            // hold the same operand objects.
            operands = new HashMap<>(from.operands);
            checkProjectedExpression = from.checkProjectedExpression;
            readOnly = from.readOnly;
            instWithoutEff = from.instWithoutEff;
            instancePID = from.instancePID;
            displayIdentifiers = from.displayIdentifiers;
            parentReference = from.parentReference;
            expressionServices = from.expressionServices;
            operationServices = from.operationServices;
            analysisServices = from.analysisServices;
            partialContext = from.partialContext;
        } else {
            // Any other source gives only its binaries; the other fields keep their defaults and
            // the operand map starts empty.
            binaries = copy(source.getBinaries(context));
            sourceBinaries = copy(binaries);
            operands = new HashMap<>();
        }
    }

    public ConfigEffectivityMasterExpressionImpl(Context context, ExpressionCfgData data, String xsdPath, List<String> attachedModels,
            Map<String, IConfigOperand> operands) {
        // Defaults: the projected view is checked and the expression is writable.
        this(context, data, xsdPath, attachedModels, operands, true, false);
    }

    /**
     * @param data the stored binaries, null for an instance without effectivity
     * @param operands the changes of the history by physical id (may be null, they are then read when needed)
     */
    public ConfigEffectivityMasterExpressionImpl(Context context, ExpressionCfgData data, String xsdPath, List<String> attachedModels,
            Map<String, IConfigOperand> operands, boolean checkProjectedExpression, boolean readOnly) {
        this.xsdPath = xsdPath;
        // complete() fills the given data in place, so the caller's object is modified. A null
        // gives empty binaries, which the other methods treat as no effectivity.
        this.binaries = data == null ? new ExpressionCfgData() : complete(data);
        // A separate copy, so later operations leave the stored state unchanged for
        // getSourceOperationsStack.
        this.sourceBinaries = copy(this.binaries);
        this.attachedModels = attachedModels;
        // The given map is kept by reference: the changes added here and by getOperand are seen by
        // the caller.
        this.operands = operands == null ? new HashMap<>() : operands;
        this.checkProjectedExpression = checkProjectedExpression;
        this.readOnly = readOnly;
    }

    @Override
    public ExpressionCfgData getBinaries(Context context) {
        return binaries;
    }

    public void setDisplayIdentifiers(String displayIdentifiers) {
        // Null is stored as an empty string, so messages never contain "null".
        this.displayIdentifiers = displayIdentifiers == null ? "" : displayIdentifiers;
    }

    /** The instance had no effectivity: setExpressions starts from none. */
    public void setInstWithoutEff(boolean instWithoutEff) {
        this.instWithoutEff = instWithoutEff;
    }

    public void setInstancePID(String instancePID) {
        this.instancePID = instancePID;
    }

    /** The reference holding the instance: its models and frozen criteria guard setExpressions. */
    public void setParentReferenceOfInstance(IConfiguredEntity parentReference) {
        this.parentReference = parentReference;
    }

    public void setServices(IConfigExpressionServices expressionServices, IConfigExpressionOperationServices operationServices,
            IConfigExpressionAnalysisServices analysisServices) {
        this.expressionServices = expressionServices;
        this.operationServices = operationServices;
        this.analysisServices = analysisServices;
    }

    /** New binaries computed elsewhere (a list operation). */
    public void updateBinaries(ExpressionCfgData data) {
        // The cached context belonged to the old binaries, so it is dropped; sourceBinaries is not
        // changed.
        binaries = data == null ? new ExpressionCfgData() : complete(data);
        instWithoutEff = false;
        partialContext = null;
    }

    /** The context the new binaries were computed in, and the operand of that operation (a change joins the history). */
    public void updateExpressionContextData(Context context, ExpressionContext expressionContext, IConfigOperand operand) throws Exception {
        partialContext = expressionContext;
        // Only applicability operands join the history map, keyed by their physical id.
        if (operand != null && operand.getExpression(context) instanceof ApplicabilityExpression) {
            operands.put(operand.getPhysicalid(context), operand);
        }
    }

    /**
     * Applies the operand: ADD constrains the effectivity by it, CUT removes it, EXTEND extends the evolution
     * range by it. The new binaries are kept even when an exception reports the result: the operands do not
     * intersect (cut only), the result is empty (a physical operation is needed), or its projected view is empty.
     */
    @Override
    public void applyOperation(Context context, CfgOperationType operationType, IConfigOperand operand) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "applyOperation");
        try {
            // The read-only check comes before any engine work.
            checkWritable();
            boolean decoupling = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
            // With decoupling the operation works on the change-evolution domain; without it, on
            // the change domain.
            CfgDomain domain = decoupling ? CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION : CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;

            IMasterExpression operandExpression = operand.getExpression(context);
            ChangeRefData change = null;
            String operandXML;
            if (operandExpression instanceof ApplicabilityExpression) {
                ApplicabilityExpression applicability = (ApplicabilityExpression) operandExpression;
                // An applicability naming an unreadable model blocks the operation unless the flag
                // disabling the P&O protection is set.
                if (applicability.isApplicabilityReadOnlyForCurrentUser() && !isPandOProtectionDisabled(context)) {
                    throw new CfgException(EnumCfgException.ErrorReadOnlyMode,
                            "Error, at least one Model in the applicability is not accessible to the current user so the user is not authorized to operate with it");
                }
                change = applicability.generateChangeRefData(context);
                operandXML = change.XMLExpression;
            } else {
                // Any other operand contributes its XML in the chosen domain; change stays null,
                // so perform uses the XML form of the operation.
                operandXML = operandExpression.getExpression(context, domain, EnumTypeExpr.TypeXML);
            }
            // The context covers the current history, the operand XML and the operand change, and
            // must be writable before anything is computed.
            ExpressionContext expressionContext = buildContext(context, Arrays.asList(binaries), Arrays.asList(operandXML), change);
            checkContextWritable(context, expressionContext);

            IConfigExpressionOperationServices operations = operationServices(context, decoupling);
            IConfigExpressionAnalysisServices analysis = analysisServices();
            String[] models = attachedModels == null || attachedModels.isEmpty() ? null : attachedModels.toArray(new String[0]);
            String current = binaries.exprCompiledForm;

            boolean doNotIntersect = false;
            // A cut of a non-empty effectivity first refuses an effectivity already false now. It
            // then compiles the operand alone, by constraining empty data, and tests whether the
            // current view meets the operand's projected view. A failed test is only remembered
            // here.
            if (operationType == CfgOperationType.Cfg_CUT && !current.isEmpty()) {
                if (!analysis.isEffectivityValidOnDomain(domain, current, CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
                    throw new ConfigInvalidOperationException("The instance " + displayIdentifiers + " is FALSE and cannot be cut again");
                }
                String operandForm = perform(operations, IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, expressionContext,
                        new ExpressionCfgData(), change, operandXML, domain, models).exprCompiledForm;
                doNotIntersect = !analysis.isIntersect(current, operandForm, CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
            }

            // The operation is performed even when the cut does not intersect, so the result below
            // always replaces the binaries.
            ExpressionCfgData result = perform(operations, toEngineOperation(operationType), expressionContext, binaries, change, operandXML, domain, models);
            binaries = complete(result);
            instWithoutEff = false;
            // State is updated before any of the exceptions below, so a caller that catches one
            // still sees the new binaries and context.
            partialContext = expressionContext;
            if (change != null) {
                // The change joins the history map under its UUID, which is the change's physical
                // id.
                operands.put(change.UUID, operand);
            }
            ConfigTrace.Trace(LOGGER, "New binaries of " + displayIdentifiers + " : " + binaries);

            if (doNotIntersect) {
                throw new CfgInvalidOperationEffectivitiesDoNotIntersectException(ConfigErrorMessageService.getNLSErrorMessage(context,
                        "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect",
                        "Cannot edit effectivity because the expression does not intersect with applicability."));
            }
            // A result false in the current view makes the effectivity invalid at all times, so
            // this is reported as an error.
            if (!analysis.isEffectivityValidOnDomain(domain, binaries.exprCompiledForm, CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
                throw new CfgExpressionIsInvalidatedException("The resulting expression of " + displayIdentifiers
                        + " is false and therefore the expression is invalid at all times.");
            }
            // Reported only when checkProjectedExpression is set; the binaries are already
            // replaced.
            if (checkProjectedExpression && !analysis.isEffectivityValidOnDomain(domain, binaries.exprCompiledForm, CfgExpressionView.CFG_EXPRVIEW_PROJECTED)) {
                throw new CfgWarningProjectedExpressionIsInvalidated("The resulting expression of " + displayIdentifiers + " would be invalid if officialized.");
            }
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    @Override
    public CfgDomain[] getValuatedDomainsFromBinary(Context context) throws Exception {
        // An empty effectivity has no valued domain, and the engine is not called.
        if (binaries.exprCompiledForm.isEmpty()) {
            return new CfgDomain[0];
        }
        return expressionServices(context).getValuatedDomainsFromBinary(binaries.exprCompiledForm);
    }

    /**
     * Replaces the parts of the effectivity given per domain by their XML. Refused (CfgException) when the
     * new evolution range would add or remove frozen criteria of the parent reference's models. False when
     * the engine gives no result.
     */
    @Override
    public boolean setExpressions(Context context, CfgExpressionDomain[] expressions) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "setExpressions");
        try {
            checkWritable();
            // There is no effectivity when the instance is flagged as such or the compiled form is
            // empty.
            boolean hasEffectivity = !instWithoutEff && !binaries.exprCompiledForm.isEmpty();
            List<String> xmls = new ArrayList<>();
            for (CfgExpressionDomain expression : expressions) {
                xmls.add(expression.XMLExpression);
            }
            // Without an effectivity, no current binaries enter the context and the value to set
            // is built from null.
            List<ExpressionCfgData> current = hasEffectivity ? Arrays.asList(binaries) : Collections.<ExpressionCfgData>emptyList();
            ExpressionCfgData newBinaries = setByDomains(context, current, xmls, CfgEffectivityToSet.set(hasEffectivity ? binaries : null, expressions));
            // The engine gave no result: false is returned and the binaries stay as they were.
            if (newBinaries == null) {
                return false;
            }
            // The check runs before the assignment, because it compares against the old binaries
            // and reads instWithoutEff; a refusal leaves both unchanged.
            checkFrozenCriteriaKept(context, newBinaries);
            binaries = complete(newBinaries);
            instWithoutEff = false;
            return true;
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    /** Drops the given domains' parts of the effectivity (they become unconstrained). */
    @Override
    public boolean unsetDomains(Context context, CfgDomain[] domains) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "unsetDomains");
        try {
            checkWritable();
            // Nothing to drop: false, with no engine call.
            if (instWithoutEff || binaries.exprCompiledForm.isEmpty()) {
                return false;
            }
            CfgExpressionDomain[] toDrop = new CfgExpressionDomain[domains.length];
            for (int i = 0; i < domains.length; i++) {
                // Each domain is paired with an empty XML, which asks the engine to drop that
                // domain; no XML is added to the context.
                toDrop[i] = CfgExpressionDomain.set("", domains[i]);
            }
            ExpressionCfgData newBinaries = setByDomains(context, Arrays.asList(binaries), Collections.<String>emptyList(), CfgEffectivityToSet.set(binaries, toDrop));
            if (newBinaries == null) {
                return false;
            }
            binaries = complete(newBinaries);
            return true;
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    @Override
    public List<List<CfgOperation>> getOperationsStack(Context context) throws Exception {
        return getOperationsStack(context, null);
    }

    /** The change operations of the history, one list per extend. */
    @Override
    public List<List<CfgOperation>> getOperationsStack(Context context, ExpressionContext expressionContext) throws Exception {
        // A history with no impacting change has no stack, and the engine is not called.
        if (binaries.listOfOrderedImpactingCriteria.isEmpty()) {
            return new ArrayList<>();
        }
        // A given context is used as it is; otherwise the cached or newly built partial context is
        // used.
        return stackOf(context, expressionContext == null ? getPartialExpressionContext(context) : expressionContext, binaries);
    }

    /** The change operations of the history as stored, before any change made through this object. */
    @Override
    public List getSourceOperationsStack(Context context) throws Exception {
        // Built from sourceBinaries with a fresh context each time; that context is not cached.
        if (sourceBinaries.listOfOrderedImpactingCriteria.isEmpty()) {
            return new ArrayList<>();
        }
        return stackOf(context, buildContext(context, Arrays.asList(sourceBinaries), Collections.<String>emptyList(), null), sourceBinaries);
    }

    /** The context of this effectivity: the changes of its history and the dictionaries of its models. */
    @Override
    public ExpressionContext getPartialExpressionContext(Context context) throws Exception {
        // Built on first use and cached until new binaries clear it or another computation
        // replaces it.
        if (partialContext == null) {
            partialContext = buildContext(context, Arrays.asList(binaries), Collections.<String>emptyList(), null);
        }
        return partialContext;
    }

    private ExpressionCfgData setByDomains(Context context, List<ExpressionCfgData> current, List<String> xmls, CfgEffectivityToSet toSet) throws Exception {
        ExpressionContext expressionContext = buildContext(context, current, xmls, null);
        checkContextWritable(context, expressionContext);
        // The engine works on a map, so the single value is sent and read back under the same key.
        String key = instancePID == null ? "instance" : instancePID;
        Map<String, CfgEffectivityToSet> input = new HashMap<>();
        input.put(key, toSet);
        Map result = expressionServices(context).setByListEffectivityExpressionData(expressionContext, input, false);
        // The context is cached even when the engine gives no result.
        partialContext = expressionContext;
        return result == null ? null : (ExpressionCfgData) result.get(key);
    }

    private List<List<CfgOperation>> stackOf(Context context, ExpressionContext expressionContext, ExpressionCfgData data) throws Exception {
        List<List<CfgOperation>> stack = new ArrayList<>();
        // A single data is sent, so only element 0 of the result is read; each change stack in it
        // becomes one inner list.
        List<List<ChangeOperationStack>> stacks = operationServices(context, ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context))
                .getOrderedStackOfChanges2D(expressionContext, new ExpressionCfgData[] { data }, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
        if (stacks == null || stacks.isEmpty()) {
            return stack;
        }
        for (ChangeOperationStack changeStack : stacks.get(0)) {
            List<CfgOperation> operations = new ArrayList<>();
            for (ChangeOperation changeOperation : changeStack.getOperationStack()) {
                CfgOperation operation = new CfgOperation();
                operation.operand = getOperand(context, changeOperation.changePhysicalId);
                // Constrain maps to ADD and cut to CUT; any other engine type maps to EXTEND.
                switch (changeOperation.operationType) {
                    case CFG_OPERATION_CONSTRAIN:
                        operation.operationType = CfgOperationType.Cfg_ADD;
                        break;
                    case CFG_OPERATION_CUT:
                        operation.operationType = CfgOperationType.Cfg_CUT;
                        break;
                    default:
                        operation.operationType = CfgOperationType.Cfg_EXTEND;
                        break;
                }
                operations.add(operation);
            }
            stack.add(operations);
        }
        return stack;
    }

    /** A context with the changes of the given binaries' histories (and the operand change) and the dictionaries they need. */
    private ExpressionContext buildContext(Context context, List<ExpressionCfgData> data, List<String> xmls, ChangeRefData operandChange) throws Exception {
        ExpressionContext expressionContext = new ExpressionContext();
        List<String> allXMLs = new ArrayList<>();
        for (String xml : xmls) {
            // Null and empty XMLs are left out of the list given to the dictionary loader.
            if (xml != null && !xml.isEmpty()) {
                allXMLs.add(xml);
            }
        }
        // A LinkedHashSet keeps each change once, in history order, even when several binaries
        // name it.
        Set<String> changePIDs = new LinkedHashSet<>();
        for (ExpressionCfgData binary : data) {
            changePIDs.addAll(binary.listOfOrderedImpactingCriteria);
        }
        for (String changePID : changePIDs) {
            IConfigOperand change = getOperand(context, changePID);
            // An operand that is null or is not an applicability adds nothing to the context.
            IMasterExpression changeExpression = change == null ? null : change.getExpression(context);
            if (changeExpression instanceof ApplicabilityExpression) {
                ApplicabilityExpression applicability = (ApplicabilityExpression) changeExpression;
                allXMLs.add(applicability.getExpressionWithoutPAndOIssues(context, EnumTypeExpr.TypeXML));
                expressionContext.addChangeRefData(Arrays.asList(changePID), Arrays.asList(applicability.generateChangeRefData(context)));
            }
        }
        // The operand change is added after the history changes.
        if (operandChange != null) {
            expressionContext.addChangeRefData(Arrays.asList(operandChange.UUID), Arrays.asList(operandChange));
        }
        // The loader receives the gathered XMLs, the binaries and a copy of the models, plus a
        // flag set only when there is no operand change.
        new ConfigPartialDictionaryLoader(true).computePartialExpressionContextList(context, expressionContext, allXMLs.toArray(new String[0]),
                data.toArray(new ExpressionCfgData[0]), attachedModels == null ? new ArrayList<>() : new ArrayList<>(attachedModels), operandChange == null);
        return expressionContext;
    }

    /** The operand known by this physical id, read from the database when it is not known yet. */
    private IConfigOperand getOperand(Context context, String changePID) throws Exception {
        // A miss reads the change action from the database and stores it in the shared map, so
        // later lookups and the map's owner reuse it.
        IConfigOperand operand = operands.get(changePID);
        if (operand == null) {
            operand = (IConfigOperand) ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(context, changePID);
            operands.put(changePID, operand);
        }
        return operand;
    }

    private void checkFrozenCriteriaKept(Context context, ExpressionCfgData newBinaries) throws Exception {
        // Without a parent reference there are no frozen criteria to protect.
        if (parentReference == null) {
            return;
        }
        EvolutionEffectivityImmutabilityAnalyzer analyzer = new EvolutionEffectivityImmutabilityAnalyzer(EvolutionEffectivityImmutabilityAnalyzer.ContextCall.JavaStack);
        // The analyzer decides whether the checks apply at all.
        if (!analyzer.mustRunImmutabilityChecksToDefineEffs(context)) {
            return;
        }
        // An instance flagged without effectivity is compared from empty binaries, whatever its
        // binaries hold.
        ExpressionCfgData current = instWithoutEff ? new ExpressionCfgData() : binaries;
        DataBundleForEvolAnalysis data = DataBundleForEvolAnalysis.unitaryBuild(context, parentReference, parentReference.getAttachedModels(context),
                instancePID == null ? "instance" : instancePID, current, newBinaries);
        // The refusal happens only when the bundle has data to analyze and the analyzer rejects
        // the replacement.
        if (data.hasDataToAnalyze() && !analyzer.canReplaceCurrentEffsByNewOnes(context, data)) {
            throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, ConfigErrorMessageService.getNLSErrorMessage(context,
                    "ExpressionStringResource", "Expression.Error.FrozenRangeOfEffImpactedBySetExpression",
                    "The effectivity cannot be set because it would add or remove frozen criteria"));
        }
    }

    private void checkWritable() throws CfgException {
        if (readOnly) {
            throw new CfgException(EnumCfgException.ErrorReadOnlyMode, "The effectivity of " + displayIdentifiers + " is read only");
        }
    }

    /** A context where some model is not readable gives read-only effectivities, unless the P&O protection is disabled. */
    private void checkContextWritable(Context context, ExpressionContext expressionContext) throws Exception {
        // The usage mode of the built context decides; the P&O flag lifts the refusal.
        if (expressionContext.getUsageMode() == ExpressionCtxtUsageMode.READ_ONLY && !isPandOProtectionDisabled(context)) {
            throw new CfgException(EnumCfgException.ErrorReadOnlyMode,
                    "Error, at least one Model is not accessible to the current user so the effectivity is only a read-only effectivity and we cannot change it");
        }
    }

    private static boolean isPandOProtectionDisabled(Context context) throws Exception {
        return new ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_DISABLE_PNO_EFF_PROTECTION).isParameterEnabled(context);
    }

    private static ExpressionCfgData perform(IConfigExpressionOperationServices operations, IConfigExpressionOperationServices.CfgOperationType operationType,
            ExpressionContext expressionContext, ExpressionCfgData previous, ChangeRefData change, String operandXML, CfgDomain domain, String[] models)
            throws Exception {
        ExpressionCfgData[] previousData = new ExpressionCfgData[] { previous };
        // With a change, the engine operates by change data; otherwise by XML on the single given
        // domain. Element 0 of the result is the outcome for the single input.
        ExpressionCfgData[] result = change != null ? operations.performOperation(operationType, expressionContext, previousData, change, models)
                : operations.performOperation(operationType, expressionContext, previousData, operandXML, new CfgDomain[] { domain }, models);
        return result[0];
    }

    /**
     * Cfg_ADD and any other type map to CONSTRAIN.
     */
    private static IConfigExpressionOperationServices.CfgOperationType toEngineOperation(CfgOperationType operationType) {
        switch (operationType) {
            case Cfg_CUT:
                return IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CUT;
            case Cfg_EXTEND:
                return IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_EXTEND;
            default:
                return IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN;
        }
    }

    private IConfigExpressionServices expressionServices(Context context) throws Exception {
        if (expressionServices == null) {
            // Decoupling is read only when the service is first created; later calls reuse that
            // service even if the setting changes.
            expressionServices = ConfigServicesToolbox.getExpressionServices(context, xsdPath, ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context));
        }
        return expressionServices;
    }

    private IConfigExpressionOperationServices operationServices(Context context, boolean decoupling) {
        if (operationServices == null) {
            // The decoupling value of the first call fixes the service; later values are ignored.
            operationServices = ConfigServicesToolbox.getExpressionOperationServices(context, xsdPath, decoupling);
        }
        return operationServices;
    }

    private IConfigExpressionAnalysisServices analysisServices() {
        if (analysisServices == null) {
            analysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(xsdPath);
        }
        return analysisServices;
    }

    /** The data with the lists the project expects (never null). */
    private static ExpressionCfgData complete(ExpressionCfgData data) {
        // Fills null fields in place and returns the same object.
        if (data.exprCompiledForm == null) data.exprCompiledForm = "";
        if (data.exprDefinition == null) data.exprDefinition = "";
        if (data.listOfOrderedCriteriaDictionaries == null) data.listOfOrderedCriteriaDictionaries = new ArrayList<>();
        if (data.listOfOrderedCriteriaUUID == null) data.listOfOrderedCriteriaUUID = new ArrayList<>();
        if (data.listOfOrderedImpactingCriteria == null) data.listOfOrderedImpactingCriteria = new ArrayList<>();
        return data;
    }

    private static ExpressionCfgData copy(ExpressionCfgData data) {
        ExpressionCfgData copy = new ExpressionCfgData();
        if (data != null) {
            // The source is completed in place first, so its lists are not null; the copy then
            // gets new lists, so edits do not reach the source.
            complete(data);
            copy.exprCompiledForm = data.exprCompiledForm;
            copy.exprDefinition = data.exprDefinition;
            copy.listOfOrderedCriteriaDictionaries = new ArrayList<>(data.listOfOrderedCriteriaDictionaries);
            copy.listOfOrderedCriteriaUUID = new ArrayList<>(data.listOfOrderedCriteriaUUID);
            copy.listOfOrderedImpactingCriteria = new ArrayList<>(data.listOfOrderedImpactingCriteria);
        }
        return copy;
    }
}
