/*
 * Applies Add, Cut and Extend effectivity operations to a set of filterable instances through the
 * configuration expression engine. It returns a per-instance result map and writes the new
 * binaries into a map the caller supplies. The three public entry points check that there are
 * instances to process and then delegate to performOperation. performOperation collects each
 * instance's current binary and the changes it references, then builds a local expression context
 * holding the changes and models involved. It then compiles the operand into a binary, screens Cut
 * instances against that binary, runs the engine operation on the remaining binaries, and flags
 * any result that is false on the current domain. No state is kept in fields: maps, lists and a
 * StringBuilder are passed from step to step, so the steps must run in order because each one
 * reads what the previous one filled.
 */
package com.calnera.apps.effectivity.operations;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression.CfgOperationType;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgChangeRefPublicationStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCtxtUsageMode;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.util.ConfigFlagManager;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.interfaces.IConfiguredOperationsServices.CfgExtendType;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class CfgOperationMicroManager {

  /**
   * Trace channel name passed to every ConfigTrace call; each method opens it with TraceIn and
   * closes it with TraceOut on every exit path, including before each throw, so the trace nesting
   * stays balanced.
   */
  private static final String LOGGER = "ConfigExpressionModeler";

  /**
   * The caller's instanceToBinary map is an output: performOperation writes into it the new
   * binaries of instances that end up CONFIGURED. When the filterables report nothing to process,
   * the returned map is empty and the caller's map is left untouched.
   */
  public static Map<String, ConfiguredOperationResult> addOperation(Context context, IConfigOperand inOperand, IConfigNavListOfFilterables filterables,
      final Map<String, ExpressionCfgData> instanceToBinary) throws Exception {
    ConfigTrace.TraceIn(LOGGER, "addOperation");
    Map<String, ConfiguredOperationResult> retVal = new HashMap<String, ConfiguredOperationResult>();

    try {
      IConfigPrivateNavListOfFilterables inOperations = (IConfigPrivateNavListOfFilterables) filterables;
      // The IConfigNavListOfFilterables argument must also implement
      // IConfigPrivateNavListOfFilterables, otherwise the cast above throws ClassCastException,
      // which is traced and rethrown like any other error.
      if (inOperations.hasInstancesToProcess(context)) {
        retVal = performOperation(context, inOperand, null, filterables, CfgOperationType.Cfg_ADD, instanceToBinary);
      } else {
        ConfigTrace.Trace(LOGGER, "No instances to process, performOperation not called");
      }
    } catch (Exception e) {
      // The exception is rethrown unchanged, not wrapped, so callers see the original CfgException
      // or other type raised further down.
      ConfigTrace.Trace(LOGGER, e);
      ConfigTrace.TraceOut(LOGGER);
      throw e;
    }
    ConfigTrace.TraceOut(LOGGER);
    return retVal;
  }

  /**
   * Same flow as addOperation but with Cfg_CUT, which is the only operation type that goes through
   * the per-instance screening in analyzeBinaries before the engine runs.
   */
  public static Map<String, ConfiguredOperationResult> cutOperation(Context context, IConfigOperand inOperand, IConfigNavListOfFilterables filterables,
      final Map<String, ExpressionCfgData> instanceToBinary) throws Exception {
    ConfigTrace.TraceIn(LOGGER, "cutOperation");
    Map<String, ConfiguredOperationResult> retVal = new HashMap<String, ConfiguredOperationResult>();

    try {
      IConfigPrivateNavListOfFilterables inOperations = (IConfigPrivateNavListOfFilterables) filterables;
      if (inOperations.hasInstancesToProcess(context)) {
        retVal = performOperation(context, inOperand, null, filterables, CfgOperationType.Cfg_CUT, instanceToBinary);
      } else {
        ConfigTrace.Trace(LOGGER, "No instances to process, performOperation not called");
      }

    } catch (Exception e) {
      ConfigTrace.Trace(LOGGER, e);
      ConfigTrace.TraceOut(LOGGER);
      throw e;
    }
    ConfigTrace.TraceOut(LOGGER);
    return retVal;
  }

  /**
   * extendType is forwarded so that Cfg_Baseline both validates the operand XML with
   * checkOperandXMLForBaseline and selects the engine's EXTEND_BASELINE operation; any other
   * value, including null, selects the plain EXTEND operation.
   */
  public static Map<String, ConfiguredOperationResult> extendOperation(Context context, IConfigOperand inOperand, CfgExtendType extendType,
      IConfigNavListOfFilterables filterables, final Map<String, ExpressionCfgData> instanceToBinary) throws Exception {
    ConfigTrace.TraceIn(LOGGER, "extendOperation");
    Map<String, ConfiguredOperationResult> retVal = new HashMap<String, ConfiguredOperationResult>();

    try {
      IConfigPrivateNavListOfFilterables inOperations = (IConfigPrivateNavListOfFilterables) filterables;
      if (inOperations.hasInstancesToProcess(context)) {
        retVal = performOperation(context, inOperand, extendType, filterables, CfgOperationType.Cfg_EXTEND, instanceToBinary);
      } else {
        ConfigTrace.Trace(LOGGER, "No instances to process, performOperation not called");
      }

    } catch (Exception e) {
      ConfigTrace.Trace(LOGGER, e);
      ConfigTrace.TraceOut(LOGGER);
      throw e;
    }

    ConfigTrace.TraceOut(LOGGER);
    return retVal;
  }

  /**
   * Checks if authorization to perform Configured Operation 'false' is allowed on the server
   * It is managed through env variable 'CFG_ConfiguredOperationFalseAuthorized'
   * 
   * @return true if autorization is set, false otherwise
   */
  private static boolean getCfgOperationFalseAuthorizedEnvVar() {
    boolean configuredOperationFalseAuthorized = false;
    // Only the presence of the variable counts; its value is never read, so any defined value
    // enables the authorization.
    if (null != Sys.getEnvEx("CFG_ConfiguredOperationFalseAuthorized")) {
      ConfigTrace.Trace(LOGGER, "configuredOperationFalseAuthorized is true");
      configuredOperationFalseAuthorized = true;
    } else {
      ConfigTrace.Trace(LOGGER, "configuredOperationFalseAuthorized is false");
    }

    return configuredOperationFalseAuthorized;
  }

  /**
   * Looks up an IRPC instance's effectivity in two steps: first the instance PID is mapped to an
   * effectivity PID, then that PID is mapped to the effectivity data. The result is empty when
   * either lookup yields nothing or the effectivity PID is null or empty.
   */
  private static Optional<ConfigNavListOfEffectivityData> getEffectivityFromIRPCInstance(IConfigPrivateNavListOfFilterables navListOfFilterables,
      String instancePID) {
    ConfigTrace.TraceIn(LOGGER, "getEffectivityFromIRPCInstance");
    Optional<ConfigNavListOfEffectivityData> foundEffectivity = Optional.empty();

    ConfigTrace.Trace(LOGGER, "Getting the effectivity PID for the instance PID = " + instancePID);
    String effectivityPID = navListOfFilterables.getListOfIRPCInstWithEffectivity().get(instancePID);

    if (ConfigUtil.isNotNullAndNotEmpty(effectivityPID)) {
      ConfigNavListOfEffectivityData effForPID = navListOfFilterables.getListOfIRPCEffectivities().get(effectivityPID);
      if (effForPID != null) {
        ConfigTrace.Trace(LOGGER, "The IRPC instance has an effectivity (PID = " + effectivityPID + ")");
        foundEffectivity = Optional.of(effForPID);
      } else {
        ConfigTrace.Trace(LOGGER, "The IRPC instance does not have any effectivity");
      }


      // The lookup above runs before these removals, so this call still returns the data, but any
      // later call for the same instance PID finds nothing and returns empty.
      if (instancePID.equals(effectivityPID)) {
        // effectivity PID is the same as Instance PID: the instance comes from a split and has not been
        // saved yet, so its effectivity is artificial and is dropped from the lists once read

        ConfigTrace.Trace(LOGGER, "The effectivity PID for the instance " + instancePID + " is artificial"
            + " because this instance has not been saved yet since it is a new instance coming from a split");

        navListOfFilterables.getListOfIRPCInstWithEffectivity().remove(instancePID);
        navListOfFilterables.getListOfIRPCEffectivities().remove(instancePID);
      }

    } else {
      ConfigTrace.Trace(LOGGER, "No effectivity found for the IRPC instance");
    }

    ConfigTrace.TraceOut(LOGGER);
    return foundEffectivity;
  }

  /**
   * Returns the ER instance data when its string flag parses as true, or when the flag parses as
   * false but expression data is still attached. A missing entry, or a null or empty flag, always
   * gives empty.
   */
  private static Optional<ConfigNavListOfERInstanceData> getEffectivityFromERInstance(IConfigPrivateNavListOfFilterables navListOfFilterables,
      String instancePID) {

    ConfigTrace.TraceIn(LOGGER, "getEffectivityFromERInstance");
    Optional<ConfigNavListOfERInstanceData> foundEffectivity = Optional.empty();

    ConfigNavListOfERInstanceData data = navListOfFilterables.getListOfERInstances().get(instancePID);
    if (data != null && ConfigUtil.isNotNullAndNotEmpty(data.instanceHasConfigEffectivity)) {
      // Boolean.parseBoolean is true only for "true" in any letter case, so a flag such as "yes"
      // or "1" falls through to the expressionData check below.
      if (Boolean.parseBoolean(data.instanceHasConfigEffectivity)) {
        ConfigTrace.Trace(LOGGER, "ER Instance has an effectivity");
        foundEffectivity = Optional.of(data);

      } else {
        // Example: flag "false" with non-null expressionData returns the data just like "true";
        // flag "false" with null expressionData returns empty.
        if (data.expressionData != null) {
          // 'Split Rep' instances have effectivity but do not have instance data as they have no
          // physical representation
          ConfigTrace.Trace(LOGGER, "The effectivity for the instance " + instancePID + " is artificial"
              + " because this instance has not been saved yet since it is a new instance coming from a split");

          foundEffectivity = Optional.of(data);

        } else {
          ConfigTrace.Trace(LOGGER, "ER Instance does not have any effectivity");
        }
      }
    } else {
      ConfigTrace.Trace(LOGGER, "ER Instance does not have any effectivity or instance data");
    }

    ConfigTrace.TraceOut(LOGGER);
    return foundEffectivity;
  }


  /**
   * Fills two output maps: instanceToBinary gets exactly one entry per instance to process, and
   * changePIDsToOperands gets every change referenced by those effectivities, keyed by change PID.
   * Because both maps are keyed, a change referenced by several instances is stored once.
   */
  private static void fillExprCfgDataAndOperandsFromInstancesToProcess(Context context, IConfigPrivateNavListOfFilterables navListOfFilterables,
      Map<String, ExpressionCfgData> instanceToBinary, Map<String, IConfigOperand> changePIDsToOperands) throws Exception {
    ConfigTrace.TraceIn(LOGGER, "fillExprCfgDataAndOperandsFromInstancesToProcess");

    try {
      // The set returned here drives the loop, so its iteration order is the order in which
      // entries are put into instanceToBinary.
      Set<String> instanceList = navListOfFilterables.extractInstancesToProcess(context);
      boolean foundEffectivity;
      Optional<ConfigNavListOfEffectivityData> effData = null;
      Optional<ConfigNavListOfERInstanceData> erEffData = null;
      Map<String, IConfigOperand> changePIDsToOperandsForInstance = null;

      for (String instancePID : instanceList) {
        ConfigTrace.Trace(LOGGER, "instancePID : " + instancePID);
        foundEffectivity = false;

        // isIRPCInstance returns an Optional that is unwrapped directly, so it must hold a value
        // for every instance to process; otherwise get() throws NoSuchElementException.
        if (navListOfFilterables.isIRPCInstance(instancePID).get()) {

          effData = getEffectivityFromIRPCInstance(navListOfFilterables, instancePID);

          if (effData.isPresent()) {
            foundEffectivity = true;
            // The effectivity's expressionData is stored as the instance binary, even if it is
            // null; analyzeInstanceBinaryForCut later treats a null binary as having no
            // effectivity.
            instanceToBinary.put(instancePID, effData.get().expressionData);

            // getAlreadyFoundCA is passed so the effectivity data can resolve its change operands
            // against changes already found; a null return simply adds no changes.
            changePIDsToOperandsForInstance =
                effData.get().getConfigOperands(context, navListOfFilterables.getAlreadyFoundCA());

            if (changePIDsToOperandsForInstance != null) {
              changePIDsToOperands.putAll(changePIDsToOperandsForInstance);
            }
          }

        } else {
          // ER Instance
          erEffData = getEffectivityFromERInstance(navListOfFilterables, instancePID);
          if (erEffData.isPresent()) {
            foundEffectivity = true;
            instanceToBinary.put(instancePID, erEffData.get().expressionData);

            changePIDsToOperandsForInstance = erEffData.get().retrieveChanges(context, navListOfFilterables.getAlreadyFoundCA());

            if (changePIDsToOperandsForInstance != null) {
              ConfigTrace.Trace(LOGGER, "Putting " + changePIDsToOperandsForInstance.size() + " changePIDsToOperandsForInstance items");
              changePIDsToOperands.putAll(changePIDsToOperandsForInstance);
            }
          }
        }

        // this Filterable instance has no effectivity, we put a fake ExpressionCfgData in order
        // to have a deterministc return in the output map
        if (!foundEffectivity) {
          ConfigTrace.Trace(LOGGER, "  this instance doesn't have an effectivity");
          ExpressionCfgData fakeExprCfgData = new ExpressionCfgData();
          fakeExprCfgData.listOfOrderedCriteriaUUID = new ArrayList<String>();
          fakeExprCfgData.listOfOrderedImpactingCriteria = new ArrayList<String>();
          fakeExprCfgData.listOfOrderedCriteriaDictionaries = new ArrayList<String>();
          instanceToBinary.put(instancePID, fakeExprCfgData);
        }
      }
    } catch (Exception e) {
      ConfigTrace.Trace(LOGGER, "An error occured in fillExpressionCfgDataAndOperands");
      ConfigTrace.TraceOut(LOGGER);
      throw e;
    }

    ConfigTrace.TraceOut(LOGGER);

  }


  /**
   * Turns each collected change operand into two inputs for the engine context: the change's XML
   * expression, appended to additionalXMLs, and its ChangeRefData, appended to
   * localExpressionContext.listChangeRefs. Any failure other than a cast error is wrapped in a
   * CfgException with ErrorGetSetData.
   */
  private static void extractOperandsData(Context context, Map<String, IConfigOperand> changePIDsToOperands,
      ExpressionContext localExpressionContext, List<String> additionalXMLs) throws CfgException {

    ConfigTrace.TraceIn(LOGGER, "extractOperandsData");

    for (IConfigOperand changeOperand : changePIDsToOperands.values()) {
      try {
        // Operands whose expression is not an ApplicabilityExpression fail this cast and are
        // skipped through the ClassCastException handler below instead of aborting the loop.
        ApplicabilityExpression applicabilityChange = (ApplicabilityExpression) changeOperand.getExpression(context);
        if (null == applicabilityChange) {
          // if an ER Instance does not have an effectivity, changeOperand is null.
          continue;
        }

        String xml = applicabilityChange.getExpressionWithoutPAndOIssues(context, EnumTypeExpr.TypeXML);
        additionalXMLs.add(xml);

        ConfigTrace.Trace(LOGGER, "Found a Change to add to listChangeRefs name : " + changeOperand.getName(context) + "  physical ID : "
            + changeOperand.getPhysicalid(context));

        // The list is created lazily, so it stays null when no change contributes;
        // getInOperandData applies the same lazy creation.
        if (null == localExpressionContext.listChangeRefs) {
          localExpressionContext.listChangeRefs = new ArrayList<>();
        }

        ChangeRefData changeRefData = applicabilityChange.generateChangeRefData(context);
        localExpressionContext.listChangeRefs.add(changeRefData);
      } catch (ClassCastException cce) {
        ConfigTrace.Trace(LOGGER, "The operand is not a Change");
      } catch (Exception e) {
        ConfigTrace.Trace(LOGGER, e);
        ConfigTrace.TraceOut(LOGGER);
        throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Error when populating the change list in extractOperandsData");
      }
    }
    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * Prepares the operand in one of two ways. A change operand (ApplicabilityExpression) becomes a
   * ChangeRefData that is returned and registered in the context. Any other expression is rendered
   * as domain XML into the xmlExpression builder, and the result is empty. Later steps use the
   * presence of this Optional to choose between the ChangeRefData and the XML-string overloads of
   * the engine call.
   */
  private static Optional<ChangeRefData> getInOperandData(Context context, IConfigOperand inOperand, Map<String, IConfigOperand> changePIDsToOperands,
      IConfigExpressionServices.ExpressionContext inputLocalExpressionContext, List<String> additionalXMLs, CfgExtendType extendType, CfgDomain domain,
      StringBuilder xmlExpression) throws Exception {

    ConfigTrace.TraceIn(LOGGER, "getInOperandData");

    Optional<ChangeRefData> inOperandData = Optional.empty();
    try {
      IMasterExpression inOperandExp = inOperand.getExpression(context);

      if (inOperandExp instanceof ApplicabilityExpression) {
        ConfigTrace.Trace(LOGGER, "Operand is a CHANGE");

        String changePID = inOperand.getPhysicalid(context);
        // The operand is registered after extractOperandsData has already run, so its reference is
        // added to listChangeRefs here rather than there; an existing entry with the same PID is
        // overwritten.
        changePIDsToOperands.put(changePID, inOperand);

        ChangeRefData inOperandDataTmp = new ChangeRefData();
        inOperandDataTmp.name = inOperand.getName(context);
        inOperandDataTmp.UUID = changePID;
        // The operand's change is always described to the engine as unpublished, whatever state
        // the change itself is in.
        inOperandDataTmp.publicationStatus = CfgChangeRefPublicationStatus.CFG_PUBSTATUS_UNPUBLISHED;
        ApplicabilityExpression inOperandApplicExp = (ApplicabilityExpression) inOperandExp;
        inOperandDataTmp.XMLExpression = inOperandExp.getExpressionAndDescription(context, EnumTypeExpr.TypeXML, false);

        // The read-only check is skipped when the CFG_DISABLE_PNO_EFF_PROTECTION flag is enabled.
        // Otherwise a change the user cannot fully read stops the whole operation before any
        // binary is computed.
        if (inOperandApplicExp.isApplicabilityReadOnlyForCurrentUser()
            && !(new ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_DISABLE_PNO_EFF_PROTECTION)).isParameterEnabled(context)) {
          ConfigTrace.Trace(LOGGER, "P&O issue on Models, so the applicability cannot be used to operate effectivities by the current user");
          ConfigTrace.TraceOut(LOGGER);
          throw new CfgException(EnumCfgException.ErrorReadOnlyMode,
              "Error, at least one Model in the applicability is not accessible to the current user so the user is not authorized to operate with it");
        }

        additionalXMLs.add(inOperandDataTmp.XMLExpression);


        // The baseline shape check runs only on this change branch; an expression operand used for
        // Cfg_Baseline is not checked.
        if (null != extendType && CfgExtendType.Cfg_Baseline == extendType) {
          checkOperandXMLForBaseline(inOperandDataTmp.XMLExpression);
        }

        if (null == inputLocalExpressionContext.listChangeRefs) {
          inputLocalExpressionContext.listChangeRefs = new ArrayList<>();
        }
        // Duplicate detection relies on ChangeRefData's equality, so the operand is not added
        // twice when it is already in the list.
        if (!inputLocalExpressionContext.listChangeRefs.contains(inOperandDataTmp)) {
          inputLocalExpressionContext.listChangeRefs.add(inOperandDataTmp);
        }

        inOperandData = Optional.of(inOperandDataTmp);

      } else {
        ConfigTrace.Trace(LOGGER, "Operand is an EXPRESSION");
        // The XML is produced for the domain chosen by getCurrentDomain, so the same expression
        // yields different XML depending on whether decoupling is on.
        String xmlExp = inOperandExp.getExpression(context, domain, EnumTypeExpr.TypeXML);
        ConfigTrace.Trace(LOGGER, "XML => " + xmlExp);

        // The builder is the only carrier of the expression operand to getExpressionBinary and
        // performEngineOperationOnBinaries; it stays empty when the operand is a change.
        xmlExpression.append(xmlExp);
        additionalXMLs.add(xmlExpression.toString());
      }
    } catch (Exception e) {
      ConfigTrace.Trace(LOGGER, "An error occured in getInOperandData");
      ConfigTrace.TraceOut(LOGGER);
      throw e;
    }

    ConfigTrace.TraceOut(LOGGER);
    return inOperandData;
  }

  /**
   * Checks if XML contains following characteristics, otherwise throws an exception :
   * contains one and only Product State, with one and only single selection
   * does not contain OR, AND, NOT, Tree and MultiContextView function/nodes/leaves
   * 
   * @param inXML the operand XML
   */
  private static void checkOperandXMLForBaseline(String inXML) throws ConfigInvalidOperationException {

    ConfigTrace.TraceIn(LOGGER, "checkOperandXMLForBaseline");

    // Removing all whitespace first makes the searches below independent of formatting, so Type =
    // "ProductState" and Type="ProductState" both match.
    String cleanedRawXMLTmp = inXML.replaceAll("\\s", "");

    // Both double-quoted and single-quoted forms of the attribute are accepted; the single-quoted
    // form is searched only when the double-quoted one is absent.
    int pos0 = cleanedRawXMLTmp.indexOf("Type=\"ProductState\"");
    if (pos0 < 0) {
      pos0 = cleanedRawXMLTmp.indexOf("Type='ProductState'");
    }

    int pos = cleanedRawXMLTmp.indexOf("<Single");

    // The XML is accepted only when a ProductState attribute and a <Single element are both found.
    // Otherwise control drops to the final throw saying no single Product State exists.
    if (0 < pos0 && pos > 0) {
      // Searches the text after the first match for a second ProductState or a second <Single;
      // finding either one means more than one Model Version selection, which is rejected.
      if (cleanedRawXMLTmp.substring(pos0 + 18).contains("ProductState") || cleanedRawXMLTmp.substring(pos + 10).contains("<Single")) {
        ConfigTrace.Trace(LOGGER, "The XML is not valid because more than one single Product State was found.");
        ConfigTrace.TraceOut(LOGGER);
        throw new ConfigInvalidOperationException("The XML to use for extend have more than one Model Version.");
      }

      // Example: an XML with one ProductState and one <Single but wrapped in <AND>...</AND> passes
      // the count check above and is rejected here.
      if (cleanedRawXMLTmp.contains("<MultiContextView") || cleanedRawXMLTmp.contains("<AND>") || cleanedRawXMLTmp.contains("<OR>")
          || cleanedRawXMLTmp.contains("<NOT>") || cleanedRawXMLTmp.contains("<Tree>")) {
        ConfigTrace.Trace(LOGGER, "The XML is not valid because it contains more than one criteria");
        ConfigTrace.TraceOut(LOGGER);
        throw new ConfigInvalidOperationException("The XML to use for extend has unexpected criteria.");
      }

      ConfigTrace.Trace(LOGGER, "The XML is valid for Baseline Operations.");
      ConfigTrace.TraceOut(LOGGER);
      return;
    }

    ConfigTrace.Trace(LOGGER, "The XML is not valid because no single Product State was found.");
    ConfigTrace.TraceOut(LOGGER);
    throw new ConfigInvalidOperationException("The XML to use for Extend Baseline does not have a Model Version with a single selection.");
  }


  /**
   * The domain is CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION when decoupling is on and
   * CFG_DOMAIN_CONFIG_CHANGE otherwise; performOperation and its steps call this several times and
   * get the same answer each time.
   */
  private static CfgDomain getCurrentDomain(IConfigPrivateNavListOfFilterables navListOfFilterables) {
    CfgDomain domain = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;

    if (navListOfFilterables.isDecouplingOn()) {
      ConfigTrace.Trace(LOGGER, "Decoupling activated and XML via Authoring Context, setting the domain to ConfigChange Evolution");
      domain = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
    } else {
      ConfigTrace.Trace(LOGGER, "Domain set to ConfigChange");
    }
    return domain;
  }


  /**
   * Lets the partial dictionary loader fill localExpressionContext with the models and
   * dictionaries needed for the operand XMLs, the existing binaries and the models attached to the
   * processed instances. It then refuses to continue when the resulting context is read-only.
   */
  private static void computePartialExpressionContextList(Context context, IConfigPrivateNavListOfFilterables navListOfFilterables,
      ExpressionContext localExpressionContext, List<String> additionalXMLs, Map<String, ExpressionCfgData> instanceToBinary, boolean isHybrid)
      throws Exception {
    ConfigTrace.TraceIn(LOGGER, "computePartialExpressionContextList");

    try {
      ConfigPartialDictionaryLoader configPartialDictionaryLoader = new ConfigPartialDictionaryLoader(true);

      // The binaries include the empty placeholders created for instances without effectivity.
      ExpressionCfgData[] listOfCfgBinaries = instanceToBinary.values().toArray(new ExpressionCfgData[instanceToBinary.values().size()]);

      Set<String> listOfAttachedModels = getAttachedModelsForInstancesToProcess(context, navListOfFilterables);

      ConfigTrace.Trace(LOGGER,
          "List of attached models: " + listOfAttachedModels.size() + " elements (" + listOfAttachedModels + ")");
      ConfigTrace.Trace(LOGGER, "localExpressionContext = " + localExpressionContext);
      ConfigTrace.Trace(LOGGER, "additionalXMLs: " + additionalXMLs.size() + " elements (" + additionalXMLs + ")");
      ConfigTrace.Trace(LOGGER, "binaries: " + listOfCfgBinaries.length + " elements (" + Arrays.asList(listOfCfgBinaries) + ")");

      // isHybrid is passed as inOperandData.isPresent(), so models are computed only when the
      // operand is an expression, and not when it is a change.
      configPartialDictionaryLoader.computePartialExpressionContextList(
          // context
          context,
          // localExpressionContext
          localExpressionContext,
          // additionalXMLs (description of operations)
          additionalXMLs.toArray(new String[additionalXMLs.size()]),
          // binaries (existing applicabilities)
          listOfCfgBinaries,
          // listOfAttachedModels
          listOfAttachedModels.stream().collect(Collectors.toList()),
          // computeListOfModels
          !isHybrid);

      // other traces
      ConfigTrace.Trace(LOGGER, "listChangeRefs : " + localExpressionContext.listChangeRefs);
      ConfigTrace.Trace(LOGGER, "List of models in the local expression context for the operand: " + localExpressionContext.listDictionaries);
    } catch (Exception e) {
      ConfigTrace.Trace(LOGGER, e);
      ConfigTrace.TraceOut(LOGGER);
      throw new CfgException(e, EnumCfgException.ErrorGetSetData, "An error occured in computePartialExpressionContextList");
    }

    // This runs after the loader has set the usage mode. Loader errors are already wrapped above,
    // so this read-only check is reached only after a successful load; the same protection flag
    // disables it.
    if (localExpressionContext.getUsageMode() == ExpressionCtxtUsageMode.READ_ONLY
        && !(new ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_DISABLE_PNO_EFF_PROTECTION)).isParameterEnabled(context)) {
      ConfigTrace.Trace(LOGGER, "P&O issue on Models, so the effectivity is only a read-only effectivity. We cant compute and change it");
      ConfigTrace.TraceOut(LOGGER);
      throw new CfgException(EnumCfgException.ErrorReadOnlyMode, "Error, at least one Model is not accessible to the current user so the effectivities"
          + " are only read-only effectivities and the user cannot operate on them");
    }
    ConfigTrace.TraceOut(LOGGER);
  }


  /**
   * Returns the union of the models attached to every reference that owns at least one instance
   * being processed. Example: instances to process {i1}, references R1 with [i1, i2] and R2 with
   * [i3], contexts R1 with [M1] and R2 with [M2], gives {M1}.
   */
  private static Set<String> getAttachedModelsForInstancesToProcess(Context context, IConfigPrivateNavListOfFilterables navListOfFilterables)
      throws Exception {
    ConfigTrace.TraceIn(LOGGER, "getAttachedModelsForInstancesToProcess");
    Set<String> EVPIDsList = navListOfFilterables.extractInstancesToProcess(context);
    Set<String> refIDsList = new HashSet<String>();

    // The inner loop breaks at the first matching instance, since one match is enough to select
    // the reference.
    for (Entry<String, List<String>> entry : navListOfFilterables.getListOfInstancesPerReference().entrySet()) {
      for (String instID : entry.getValue()) {
        if (EVPIDsList.contains(instID)) {
          refIDsList.add(entry.getKey());
          break;
        }
      }
    }

    Set<String> realAttachedModelsForInstancesToProcess = new HashSet<String>();
    // References that have no entry in the context map contribute no model, so the set can be
    // empty.
    for (Entry<String, List<String>> entry : navListOfFilterables.getListOfRefWithContext().entrySet()) {
      if (refIDsList.contains(entry.getKey())) {
        // this reference has an attached model
        realAttachedModelsForInstancesToProcess.addAll(entry.getValue());
      }
    }
    ConfigTrace.TraceOut(LOGGER);

    return realAttachedModelsForInstancesToProcess;
  }

  /**
   * Compiles the operand alone into a binary by running CONSTRAIN on a single fresh
   * ExpressionCfgData. A change operand uses its ChangeRefData; an expression operand uses the XML
   * from xmlExpression in the given domain. The compiled form of the first result is returned and
   * later compared with each instance binary.
   */
  private static String getExpressionBinary(Context context, Optional<ChangeRefData> inOperandData,
      IConfigExpressionOperationServices cfgExpressionOptServices, IConfigPrivateNavListOfFilterables navListOfFilterables,
      ExpressionContext localExpressionContext, CfgDomain currentDomain, StringBuilder xmlExpression) throws Exception {

    ConfigTrace.TraceIn(LOGGER, "getExpressionBinary");
    String expBinary = null;
    ExpressionCfgData exprBinaryForOperand = new ExpressionCfgData();
    String listOfAttachedModels[] = null;

    // This call sits outside the try, so its errors propagate unwrapped, while engine errors below
    // are wrapped as ErrorGetSetData.
    Set<String> realAttachedModelsForInstancesToProcess = getAttachedModelsForInstancesToProcess(context, navListOfFilterables);

    try {
      if (inOperandData.isPresent()) {
        listOfAttachedModels = realAttachedModelsForInstancesToProcess.toArray(new String[realAttachedModelsForInstancesToProcess.size()]);
        // Only the first result is read, matching the single input binary passed in.
        ExpressionCfgData[] expressionResults = cfgExpressionOptServices.performOperation(
            IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, localExpressionContext,
            new ExpressionCfgData[] {exprBinaryForOperand}, inOperandData.get(), listOfAttachedModels);
        expBinary = expressionResults[0].exprCompiledForm;

      } else {
        String expressionString = xmlExpression.toString();
        ConfigTrace.Trace(LOGGER, "XML expression = " + expressionString);
        listOfAttachedModels = realAttachedModelsForInstancesToProcess.toArray(new String[realAttachedModelsForInstancesToProcess.size()]);

        ExpressionCfgData[] expressionResults = cfgExpressionOptServices.performOperation(
            IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, localExpressionContext,
            new ExpressionCfgData[] {exprBinaryForOperand}, expressionString, new CfgDomain[] {currentDomain}, listOfAttachedModels);
        expBinary = expressionResults[0].exprCompiledForm;

      }
    } catch (Exception e) {
      ConfigTrace.Trace(LOGGER, e);
      ConfigTrace.TraceOut(LOGGER);
      throw new CfgException(e, EnumCfgException.ErrorGetSetData, "An error occured in getExpressionBinary");
    }
    ConfigTrace.Trace(LOGGER, "Expression binary = " + expBinary);
    ConfigTrace.TraceOut(LOGGER);
    return expBinary;
  }

  /**
   * Decides whether Cut may proceed for one instance. It returns an empty map to let the instance
   * through, or a single NEED_PHYSICAL_OP entry, or it throws. Example: with a valid binary that
   * intersects and equals the operand, a change operand gives NEED_PHYSICAL_OP with the localized
   * message. An expression operand proceeds if the instance is in a frozen revision or the
   * environment variable is set, and otherwise gives NEED_PHYSICAL_OP.
   */
  private static Map<String, ConfiguredOperationResult> analyzeInstanceBinaryForCut(Context context,
      IConfigExpressionAnalysisServices expressionAnalysisServices, String instBinaryPID, ExpressionCfgData instBinary,
      IFilterableExpression.CfgOperationType operationType, Optional<ChangeRefData> inOperandData, String operandBinary, boolean isInAtLeastOneFrozenCfgRev,
      CfgDomain currentDomain) throws Exception {

    ConfigTrace.TraceIn(LOGGER, "analyzeInstanceBinaryForCut");
    Map<String, ConfiguredOperationResult> retVal = new HashMap<String, ConfiguredOperationResult>();

    // A null binary or an empty compiled form means no effectivity to compare, so the instance is
    // let through without analysis.
    if (instBinary != null && !instBinary.exprCompiledForm.isEmpty()) {
      boolean isEffectivityValid;
      boolean isIntersect;
      boolean isEqual;

      try {
        // The environment variable is read here, inside the per-instance loop, so it is looked up
        // once for each instance analyzed.
        boolean configuredOperationFalseAuthorized = getCfgOperationFalseAuthorizedEnvVar();

        ConfigTrace.Trace(LOGGER, "Binary 2 (current instance binary): " + instBinary.exprCompiledForm);
        // An effectivity that is not valid on the domain is already false, and cutting it again is
        // rejected in the else branch below.
        isEffectivityValid = expressionAnalysisServices.isEffectivityValidOnDomain(currentDomain, instBinary.exprCompiledForm,
            CfgExpressionView.CFG_EXPRVIEW_CURRENT);
        ConfigTrace.Trace(LOGGER, "Is the current instance valid on the evolution domain: " + (isEffectivityValid ? "YES" : "NO"));

        if (isEffectivityValid) {
          // Intersection compares the instance in its current view with the operand in its
          // projected view, while equality below compares both in the current view.
          isIntersect = expressionAnalysisServices.isIntersect(instBinary.exprCompiledForm, operandBinary,
              CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
          ConfigTrace.Trace(LOGGER, "isIntersect is " + isIntersect);

          if (isIntersect) {
            isEqual = expressionAnalysisServices.isEqual(instBinary.exprCompiledForm, operandBinary, CfgExpressionView.CFG_EXPRVIEW_CURRENT,
                CfgExpressionView.CFG_EXPRVIEW_CURRENT);

            ConfigTrace.Trace(LOGGER, "isEqual is " + isEqual);
            if (isEqual) {
              // If the binaries intersect but are not equal, no entry is added and the instance
              // proceeds to the engine cut.
              if (inOperandData.isPresent()) {
                // The resulting expression is always false since we have an effectivity such as CA1 & !CA1.

                ConfigTrace.Trace(LOGGER,
                    "Need physical operation: The current expression is always false since we have an effectivity such as CA1 & !CA1."
                        + " Physical operation needed");

                String errorMsg = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
                    "Effectivity.Error.ChangeApplicabilityAndEffectivitieAreEqual",
                    "Effectivity's Expression is equal to Applicability : we cannot apply this operation.");
                // Uses the localized message when the resource provides one; the third argument is
                // the English fallback text.
                ConfiguredOperationResult result = new ConfiguredOperationResult(instBinaryPID, ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional
                    .of(errorMsg));

                retVal.put(instBinaryPID, result);
              } else if (isInAtLeastOneFrozenCfgRev) {
                // We don't ask for the physical deletion and proceed with this instance
                ConfigTrace.Trace(LOGGER,
                    "The instance participates in at least one frozen ConfigRev. We do not ask for the physical deletion."
                        + " We will proceed with this instance and set its effectivity to 'FALSE'");
              } else if (!configuredOperationFalseAuthorized) {
                // The frozen-revision case is checked before this one, so an instance in a frozen
                // revision never reaches this rejection, even when the environment variable is
                // unset.
                ConfigTrace.Trace(LOGGER,
                    "Need physical operation: The resulting expression is false and therefore the expression is invalid"
                        + " at all times, which is not tolerable under Auth. Context");

                // if configuredOperationFalse = false then we exit and need physical operation
                retVal.put(instBinaryPID, new ConfiguredOperationResult(instBinaryPID, ConfiguredOperationStatus.NEED_PHYSICAL_OP,
                    Optional.of("The resulting expression is false and therefore the expression is invalid at all times.")));
              } else {
                // CFG_ConfiguredOperationFalseAuthorized is set on server
                ConfigTrace.Trace(LOGGER, "We authorize the creation of an effectivity always false thanks to the environment variable");
              }
            }
          } else {
            ConfigTrace.Trace(LOGGER, "There is no intersection between the effectivity (evolution) range and the Work Under applicability (evolution) range");
            // With a change operand, no intersection is tolerated and the instance proceeds with
            // no entry.
            if (!inOperandData.isPresent()) {
              // without a change operand, a cut outside the Authoring Context range is rejected

              ConfigTrace.Trace(LOGGER, "There is no intersection between the instance's effectivity range of PID = " + instBinaryPID
                  + " and the range of the Authoring Context");
              throw new ConfigInvalidOperationException("There is no intersection between the instance's effectivity range of PID = " + instBinaryPID
                  + " and the range of the Authoring Context");
            }
          }
        } else {
          // Reached when the current binary is not valid on the domain, whatever the operand is.
          ConfigTrace.Trace(LOGGER, "The instance PID = " + instBinaryPID + " is FALSE and cannot be cut again");
          throw new ConfigInvalidOperationException("The instance PID = " + instBinaryPID + " is FALSE and cannot be cut again");
        }
      } catch (ConfigInvalidOperationException e) {
        ConfigTrace.TraceOut(LOGGER);
        throw e;
      } catch (Exception e) {
        ConfigTrace.TraceOut(LOGGER);
        throw new CfgException(e, EnumCfgException.ErrorGetSetData, "An error occured in analyzeInstanceBinaryForAddCut");
      }
    } else {
      ConfigTrace.Trace(LOGGER, "Operation is allowed on the instance " + instBinaryPID + " since the Compiled Form is empty on the Filterable");
    }
    ConfigTrace.TraceOut(LOGGER);
    return retVal;

  }

  /**
   * Screens instances before the engine runs and returns the ones that must not be operated,
   * mapped to their result. Add returns at once; for Extend the loop runs but adds nothing, so
   * only Cut can produce entries.
   */
  private static Map<String, ConfiguredOperationResult> analyzeBinaries(Context context, IConfigExpressionAnalysisServices expressionAnalysisServices,
      IConfigExpressionOperationServices cfgExpressionOptServices, IConfigPrivateNavListOfFilterables navListOfFilterables,
      Map<String, ExpressionCfgData> instanceToBinary, IFilterableExpression.CfgOperationType operationType, Optional<ChangeRefData> inOperandData,
      String operandBinary, Map<String, List<String>> listOfFrozenConfigRevisionsPerInstance, CfgDomain currentDomain) throws Exception {
    ConfigTrace.TraceIn(LOGGER, "analyzeBinaries");
    Map<String, ConfiguredOperationResult> retVal = new HashMap<String, ConfiguredOperationResult>();
    if (operationType == CfgOperationType.Cfg_ADD) {
      // Nothing to analyze for an Add, so return empty.
      ConfigTrace.Trace(LOGGER, "We skip this step since we are doing an Add operation.");
      ConfigTrace.TraceOut(LOGGER);
      return retVal;
    }

    try {
      for (Entry<String, ExpressionCfgData> entry : instanceToBinary.entrySet()) {

        String instancePID = entry.getKey();
        ExpressionCfgData currentInstBinary = entry.getValue();

        ConfigTrace.Trace(LOGGER, "Analyzing the binary of the instance: " + instancePID);

        if (operationType == CfgOperationType.Cfg_CUT) {
          // The frozen-revision map must contain an entry for every instance in instanceToBinary,
          // because the value is used without a null check.
          boolean isInAtLeastOneFrozenCfgRev = !listOfFrozenConfigRevisionsPerInstance.get(instancePID).isEmpty();
          ConfigTrace.Trace(LOGGER, "The instance participates in at least one frozen config rev: " + isInAtLeastOneFrozenCfgRev);
          retVal.putAll(analyzeInstanceBinaryForCut(context, expressionAnalysisServices, instancePID, currentInstBinary, operationType, inOperandData,
              operandBinary, isInAtLeastOneFrozenCfgRev, currentDomain));
        }
      }
    } catch (Exception e) {
      ConfigTrace.TraceOut(LOGGER);
      throw e;
    }
    ConfigTrace.TraceOut(LOGGER);

    return retVal;
  }


  /**
   * Runs the engine operation on every binary in instanceToBinary and replaces each value with the
   * matching result, in place. An empty or null map returns early, for example when
   * analyzeBinaries rejected every instance.
   */
  private static void performEngineOperationOnBinaries(Context context, IConfigPrivateNavListOfFilterables navListOfFilterables,
      IConfigExpressionOperationServices cfgExpressionOptServices, ExpressionContext localExpressionContext,
      Map<String, ExpressionCfgData> instanceToBinary, CfgOperationType operationType, Optional<ChangeRefData> inOperandData,
      CfgExtendType extendType, StringBuilder xmlExpression) throws Exception {
    ConfigTrace.TraceIn(LOGGER, "performEngineOperationOnBinaries");

    if (instanceToBinary == null || instanceToBinary.isEmpty()) {
      ConfigTrace.Trace(LOGGER, "There is no instances to process here");
      ConfigTrace.TraceOut(LOGGER);
      return;
    }

    // Mapping: Cut uses CUT, Add uses CONSTRAIN, and Extend uses EXTEND_BASELINE for Cfg_Baseline
    // or EXTEND otherwise; the initial CONSTRAIN value remains only if the switch matches no case.
    IConfigExpressionOperationServices.CfgOperationType operation =
        IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN;
    switch (operationType) {
      case Cfg_CUT:
        operation = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CUT;
        break;
      case Cfg_ADD:
        operation = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN;
        break;
      case Cfg_EXTEND:
        if (extendType == CfgExtendType.Cfg_Baseline) {
          operation = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_EXTEND_BASELINE;
        } else {
          operation = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_EXTEND;
        }
        break;
    }

    try {

      // The attached models are recomputed from the navigation list's instances to process, not
      // from the keys of instanceToBinary.
      Set<String> listOfAttachedModels = getAttachedModelsForInstancesToProcess(context, navListOfFilterables);

      IConfigExpressionServices.ExpressionCfgData[] listOfCfgBinaries =
          instanceToBinary.values().toArray(new ExpressionCfgData[instanceToBinary.values().size()]);

      for (ExpressionCfgData expressionCfgData : listOfCfgBinaries) {
        ConfigTrace.Trace(LOGGER, "Binary: " + expressionCfgData.exprCompiledForm);
      }

      ConfigTrace.Trace(LOGGER, "localExpressionContext = " + localExpressionContext.toString());

      ExpressionCfgData[] expressionResults;

      // The same Optional switch as in getExpressionBinary: a change operand is passed as
      // ChangeRefData, while an expression operand is passed as XML in the current domain.
      if (inOperandData.isPresent()) {
        expressionResults = cfgExpressionOptServices.performOperation(operation, localExpressionContext, listOfCfgBinaries, inOperandData.get(),
            listOfAttachedModels.toArray(new String[listOfAttachedModels.size()]));
      } else {
        expressionResults = cfgExpressionOptServices.performOperation(operation, localExpressionContext, listOfCfgBinaries, xmlExpression.toString(),
            new CfgDomain[] {getCurrentDomain(navListOfFilterables)}, listOfAttachedModels.toArray(new String[listOfAttachedModels.size()]));
      }

      for (ExpressionCfgData expressionCfgData : expressionResults) {
        ConfigTrace.Trace(LOGGER, "New binary: " + expressionCfgData.exprCompiledForm);
      }

      // now updating entries in the list
      int iCounterUpdatedValues = 0;
      // Results are paired with keys by position. This relies on the results coming back in the
      // order of the binaries passed in, and on keySet iterating in the same order as values() did
      // above. Replacing the values of existing keys does not change that order.
      for (String currInstanceID : instanceToBinary.keySet()) {
        instanceToBinary.put(currInstanceID, expressionResults[iCounterUpdatedValues]);
        iCounterUpdatedValues++;
      }

    } catch (Exception e) {
      // Engine exceptions become a CfgException carrying the localized engine message; any other
      // failure is wrapped as ErrorConfigEngineOutput.
      if (e instanceof CfgEngineException) {
        CfgException cfgException = CfgException.buildFromCfgEngineException_withNLSErrorMsg(context, (CfgEngineException) e);
        ConfigTrace.TraceOut(LOGGER);
        throw cfgException;
      } else {
        ConfigTrace.Trace(LOGGER, e);
        ConfigTrace.TraceOut(LOGGER);
        throw new CfgException(e, EnumCfgException.ErrorConfigEngineOutput, "An error occured in performEngineOperationOnBinaries");
      }
    }
    ConfigTrace.TraceOut(LOGGER);
  }

  /**
   * Runs the whole operation. The returned map holds NEED_PHYSICAL_OP for instances rejected by
   * the Cut screening or whose result is false on the domain, and CONFIGURED for the rest. When it
   * returns normally, the caller's instanceToBinary holds the new binaries only for CONFIGURED
   * instances. Entries are put into that map without clearing it first.
   */
  private static Map<String, ConfiguredOperationResult> performOperation(Context context, IConfigOperand inOperand, CfgExtendType extendType,
      IConfigNavListOfFilterables navListOfFilterablesInput, IFilterableExpression.CfgOperationType operationType,
      final Map<String, ExpressionCfgData> instanceToBinary) throws CfgException {

    ConfigTrace.TraceIn(LOGGER, "performOperation");

    ConfigTrace.Trace(LOGGER, "Operation type : " + operationType);


    IConfigPrivateNavListOfFilterables navListOfFilterables = (IConfigPrivateNavListOfFilterables) navListOfFilterablesInput;

    // The size of the navigation list is used only as an initial capacity hint.
    Map<String, ConfiguredOperationResult> retVal = new HashMap<String, ConfiguredOperationResult>(navListOfFilterables.size());

    try {
      // Working map holding every instance's current binary. Only the instances that pass the
      // screening are copied into the caller's map, and only those are sent to the engine.
      Map<String, ExpressionCfgData> instanceToBinaryForProgressiveOperation = new HashMap<String, ExpressionCfgData>();

      Map<String, IConfigOperand> changePIDsToOperands = new HashMap<String, IConfigOperand>();

      // Step 1 - collect the binaries of the instances to process and the changes they reference
      fillExprCfgDataAndOperandsFromInstancesToProcess(context, navListOfFilterables, instanceToBinaryForProgressiveOperation, changePIDsToOperands);

      ConfigTrace.Trace(LOGGER, "Nb of Changes: " + changePIDsToOperands.size());

      // local expression context, filled with the changes involved in the operation
      IConfigExpressionServices.ExpressionContext localExpressionContext = new IConfigExpressionServices.ExpressionContext();

      List<String> additionalXMLs = new ArrayList<>();

      // add data from filterable map
      extractOperandsData(context, changePIDsToOperands, localExpressionContext, additionalXMLs);

      StringBuilder xmlExpression = new StringBuilder();
      // The domain is fixed once here and reused for the operand XML, the operand binary and the
      // Cut screening.
      CfgDomain currentDomain = getCurrentDomain(navListOfFilterables);
      Optional<ChangeRefData> inOperandData =
          getInOperandData(context, inOperand, changePIDsToOperands, localExpressionContext, additionalXMLs, extendType, currentDomain, xmlExpression);

      // getInOperandData adds the desired change in listChangeRefs, which
      // computePartialExpressionContextList needs in localExpressionContext
      computePartialExpressionContextList(context, navListOfFilterables, localExpressionContext, additionalXMLs, instanceToBinaryForProgressiveOperation,
          inOperandData.isPresent());

      // The analysis services built below use the same XSD path, so the operand binary and the
      // instance binaries are read against one schema.
      String inOperandXsdPath = ConfigExpressionXMLServices.getXSDPath(context);
      IConfigExpressionOperationServices cfgExpressionOptServices = ConfigServicesToolbox.getExpressionOperationServices(context, inOperandXsdPath,
          navListOfFilterables.isDecouplingOn());

      // Step 2 - get Binary for the operand
      String operandBinary = getExpressionBinary(context, inOperandData, cfgExpressionOptServices, navListOfFilterables, localExpressionContext, currentDomain,
          xmlExpression);

      ConfigTrace.Trace(LOGGER, "Binary 1 (operand binary): " + operandBinary);

      List<String> listOfInstances = new ArrayList<>(instanceToBinaryForProgressiveOperation.keySet());

      // The frozen revisions are looked up for every collected instance, before screening. Both
      // analyzeBinaries and the final result loop read this map.
      Map<String, List<String>> listOfFrozenConfigRevisionsPerInstance = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context)
          .getConfigurationRevisionServices(context).getListOfFrozenConfigRevisionForListOfInstances(context, listOfInstances);

      // Step 3 - check if change is compatible with current on domain and created effectivity
      IConfigExpressionAnalysisServices expressionAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(inOperandXsdPath);
      // Any instance that gets an entry here is excluded from the engine operation and keeps its
      // NEED_PHYSICAL_OP result.
      retVal.putAll(analyzeBinaries(context, expressionAnalysisServices, cfgExpressionOptServices, navListOfFilterables, instanceToBinaryForProgressiveOperation,
          operationType, inOperandData, operandBinary, listOfFrozenConfigRevisionsPerInstance, currentDomain));

      // instances already answered by analyzeBinaries are not operated again; the others are copied into instanceToBinary
      ConfigTrace.Trace(LOGGER, "The Map being processed contains " + instanceToBinaryForProgressiveOperation.size() + " instances");

      for (Entry<String, ExpressionCfgData> eachEntry : instanceToBinaryForProgressiveOperation.entrySet()) {

        if (!retVal.containsKey(eachEntry.getKey())) {
          ConfigTrace.Trace(LOGGER, "Instance PID " + eachEntry.getKey() + " can still be processed");

          // The values copied are the pre-operation binaries; performEngineOperationOnBinaries
          // then replaces them in this same map.
          instanceToBinary.put(eachEntry.getKey(), eachEntry.getValue());
        } else {
          ConfigTrace.Trace(LOGGER, "Instance PID " + eachEntry.getKey() + " can no longer be processed");
        }
      }

      ConfigTrace.Trace(LOGGER, "Map refreshed being processed from now on contains " + instanceToBinary.size() + " instances");

      // Step 4 - do the operation
      performEngineOperationOnBinaries(context, navListOfFilterables, cfgExpressionOptServices, localExpressionContext, instanceToBinary, operationType,
          inOperandData, extendType, xmlExpression);

      // Read once here and reused for every instance in the loop below.
      boolean configuredOperationFalseAuthorizedEnvVar = getCfgOperationFalseAuthorizedEnvVar();

      List<String> instanceIDsToRemoveFromList = new ArrayList<String>();
      for (Entry<String, ExpressionCfgData> entry : instanceToBinary.entrySet()) {

        String instancePID = entry.getKey();
        ExpressionCfgData exprCfgData = entry.getValue();

        ConfigTrace.Trace(LOGGER, "Preparing the output result object for the instance PID: " + instancePID);


        // A frozen revision or the environment variable exempts an instance from the false-result
        // check, so an effectivity that is always false can still be reported as CONFIGURED.
        boolean isInAtLeastOneFrozenCfgRev = !listOfFrozenConfigRevisionsPerInstance.get(instancePID).isEmpty();

        ConfigTrace.Trace(LOGGER, "The instance participates in at least one frozen CfgRev: " + isInAtLeastOneFrozenCfgRev);
        // The result binary is checked on the current domain in its current view, the same test
        // that the Cut screening applies to the input binary.
        if (!isInAtLeastOneFrozenCfgRev && !configuredOperationFalseAuthorizedEnvVar
            && !expressionAnalysisServices.isEffectivityValidOnDomain(getCurrentDomain(navListOfFilterables), exprCfgData.exprCompiledForm,
                CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {

          // effectivity is false on current domain
          ConfigTrace.Trace(LOGGER, "The resulting expression is false and therefore the expression is invalid at all times."
              + " We need to delete physically this instance (" + instancePID + ")");

          ConfiguredOperationResult operationResult =
              new ConfiguredOperationResult(instancePID, ConfiguredOperationStatus.NEED_PHYSICAL_OP,
                  Optional.of("The resulting expression is false and therefore the expression is invalid at all times."
                      + " We need to delete physically this instance"));

          retVal.put(instancePID, operationResult);

          // we need to remove instancePID from instanceToBinary because a need physical operation is set for that instance
          instanceIDsToRemoveFromList.add(instancePID);

        } else {
          // A CONFIGURED result also overwrites any entry already in retVal for the same PID; the
          // screened instances were kept out of this map, so they are not overwritten.
          ConfiguredOperationResult operationResult = new ConfiguredOperationResult(instancePID, ConfiguredOperationStatus.CONFIGURED);

          retVal.put(instancePID, operationResult);
        }
      }

      if (!instanceIDsToRemoveFromList.isEmpty()) {
        ConfigTrace.Trace(LOGGER, "Removing " + instanceIDsToRemoveFromList.size()
            + " elements from the map of binaries, since the operation failed for those " + instanceIDsToRemoveFromList.size() + "instances");

        // Removal happens after the loop because deleting entries while iterating the entry set
        // would throw ConcurrentModificationException.
        instanceToBinary.keySet().removeAll(instanceIDsToRemoveFromList);
      }
    } catch (CfgException ex) {
      ConfigTrace.TraceOut(LOGGER);
      throw ex;
    } catch (Exception e) {
      ConfigTrace.TraceOut(LOGGER);
      throw new CfgException(e, EnumCfgException.UnknownError, "error occured during apply operation");
    }

    ConfigTrace.TraceOut(LOGGER);

    return retVal;
  }
}
