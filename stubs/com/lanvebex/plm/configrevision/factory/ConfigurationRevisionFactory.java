/*
 * Stand-in for the configuration-revision application: configuration revisions (type "Configuration
 * Revision", frozen when their state is "Frozen") held in the in-memory kernel. A revision lists its
 * change actions ("Configuration Revision Change" connections) and keeps one photo per instance
 * ("Configuration Revision Instance" connection to the instance connection) with the instance's
 * effectivity restricted to those changes. The photos of non-frozen revisions follow the effectivity
 * changes the configuration modeler reports; the computation is the modeler's own.
 */
package com.lanvebex.plm.configrevision.factory;

import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices.completionSetting;
import com.calnera.apps.modeler_integration.ConfigNavEffExtractForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgPartialEffectivityFromCAs;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConfigurationRevisionFactory {
    static final String TYPE_CONFIGURATION_REVISION = "Configuration Revision";
    static final String STATE_FROZEN = "Frozen";
    static final String REL_CHANGE = "Configuration Revision Change";
    static final String REL_PHOTO = "Configuration Revision Instance";
    static final String ATTR_COMPILED_FORM = "ConfigurationRevision.CompiledForm";
    static final String ATTR_EVOLUTION = "ConfigurationRevision.EvolutionExpression";
    static final String ATTR_VARIANT = "ConfigurationRevision.VariantExpression";
    static final String ATTR_NEXT_LEVEL = "ConfigurationRevision.NextLevel";

    public static ConfigurationRevisionFactory getConfigurationRevisionFactory(Context context) {
        return new ConfigurationRevisionFactory();
    }

    /** The configuration revision of that id; an id that is not one is refused. */
    public IConfigurationRevision getConfigurationRevision(Context context, String cfgRevPID) throws MatrixException {
        if (!"TRUE".equals(new BusinessObject(cfgRevPID).select(context, "type.kindof[" + TYPE_CONFIGURATION_REVISION + "]"))) {
            throw new MatrixException("'" + cfgRevPID + "' is not a " + TYPE_CONFIGURATION_REVISION);
        }
        return new ConfigurationRevision(cfgRevPID);
    }

    public IConfigurationRevisionServices getConfigurationRevisionServices(Context context) {
        return new ConfigurationRevisionServices();
    }

    private static final class ConfigurationRevision implements IConfigurationRevision {
        private final String cfgRevPID;

        ConfigurationRevision(String cfgRevPID) {
            this.cfgRevPID = cfgRevPID;
        }

        @Override
        public Map<String, configurationRevisionExpressions> getConfigurationRevisionExpressions(Context context, EnumTypeExpr typeOfExpression) throws Exception {
            String photos = "from[" + REL_PHOTO + "].";
            StringList selects = StringList.create(photos + "torel.physicalid", photos + "attribute[" + ATTR_EVOLUTION + "]",
                    photos + "attribute[" + ATTR_VARIANT + "]", photos + "attribute[" + ATTR_NEXT_LEVEL + "]");
            BusinessObjectWithSelect row = new BusinessObject(cfgRevPID).select(context, selects);
            List<String> instances = row.getSelectDataList(selects.get(0));
            Map<String, configurationRevisionExpressions> result = new LinkedHashMap<>();
            for (int i = 0; i < instances.size(); i++) {
                configurationRevisionExpressions expressions = new configurationRevisionExpressions();
                expressions.EvolutionExpression = render(context, row.getSelectDataList(selects.get(1)).get(i), typeOfExpression);
                expressions.VariantExpression = render(context, row.getSelectDataList(selects.get(2)).get(i), typeOfExpression);
                expressions.nextLevelCPID = row.getSelectDataList(selects.get(3)).get(i);
                result.put(instances.get(i), expressions);
            }
            return result;
        }

        private static String render(Context context, String xml, EnumTypeExpr typeOfExpression) throws Exception {
            if (typeOfExpression == EnumTypeExpr.TypeXSLTransformed && !xml.isEmpty()) {
                return ConfigExpressionXMLServices.formatExpression(context, xml, new HashMap<>());
            }
            return xml;
        }
    }

    /** A photo connection of an instance in a revision. */
    private record Photo(String instancePID, String photoPID, String cfgRevPID, boolean frozen) {
    }

    private static final class ConfigurationRevisionServices implements IConfigurationRevisionServices {

        @Override
        public Map<String, List<String>> getListOfFrozenConfigRevisionForListOfInstances(Context context, List<String> instancePIDs) throws MatrixException {
            Map<String, List<String>> result = new LinkedHashMap<>();
            for (String instancePID : instancePIDs) result.put(instancePID, new ArrayList<>());
            for (Photo photo : photosOf(context, instancePIDs)) {
                List<String> frozen = result.get(photo.instancePID());
                if (photo.frozen() && !frozen.contains(photo.cfgRevPID())) frozen.add(photo.cfgRevPID());
            }
            return result;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void updateCfgRevEffAfterEffectivityModification(Context context, Map binariesByInstance, ExpressionContext expressionContext) throws Exception {
            updatePhotos(context, (Map<String, ExpressionCfgData>) binariesByInstance, expressionContext);
        }

        @Override
        public void manageImpactOfRejectCAOnCfgRevs(Context context, Map<String, ExpressionCfgData> binariesByInstance, ExpressionContext expressionContext) throws Exception {
            // the rejected change is gone from those binaries: their photos are recomputed like any modification
            updatePhotos(context, binariesByInstance, expressionContext);
        }

        @Override
        public void updateCfgRevEffAfterEffectivityDeletion(Context context, List<String> instancePIDs) throws MatrixException {
            for (Photo photo : photosOf(context, instancePIDs)) {
                if (!photo.frozen()) writePhoto(context, photo.photoPID(), "", "", "");
            }
        }

        @Override
        public void updateCfgRevEffAfterTransferOfRealizedChanges(Context context, String sourceCAPID, String targetCAPID, String instancePID, completionSetting setting) throws Exception {
            List<String> instance = List.of(instancePID);
            IConfigNavInternalFilterableForConfigurationRevision list = null;
            for (Photo photo : photosOf(context, instance)) {
                List<String> changes = changesOf(context, photo.cfgRevPID());
                if (photo.frozen() || !changes.contains(sourceCAPID)) continue;
                // Early completion: the changes realized under the target count wherever the source counted
                // (the revision records the target, so later recomputations of its photos keep it)
                if (setting == completionSetting.Early && !changes.contains(targetCAPID)) {
                    changes.add(targetCAPID);
                    MqlUtil.mqlCommand(context, "add connection $1 from $2 to $3", REL_CHANGE, photo.cfgRevPID(), targetCAPID);
                }
                if (list == null) {
                    list = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createInternalListOfFilterablesForCfgRev(context, instance);
                }
                ConfigNavEffExtractForConfigurationRevision effectivity = list.getCfgRevEffectivityData(context, changes).get(instancePID);
                if (effectivity == null) writePhoto(context, photo.photoPID(), "", "", "");
                else writePhoto(context, photo.photoPID(), effectivity.compiledForm, effectivity.evolutionExpression, effectivity.variantExpression);
            }
        }

        /** Recomputes, revision by revision, the photos the non-frozen revisions hold of these instances. */
        private static void updatePhotos(Context context, Map<String, ExpressionCfgData> binariesByInstance, ExpressionContext expressionContext) throws Exception {
            Map<String, Map<String, String>> photosByRevision = new LinkedHashMap<>();
            for (Photo photo : photosOf(context, new ArrayList<>(binariesByInstance.keySet()))) {
                if (!photo.frozen()) photosByRevision.computeIfAbsent(photo.cfgRevPID(), k -> new LinkedHashMap<>()).put(photo.instancePID(), photo.photoPID());
            }
            if (photosByRevision.isEmpty()) return;
            IConfigExpressionServices services = ConfigServicesToolbox.getExpressionServices(context, ConfigExpressionXMLServices.getXSDPath(context));
            for (Map.Entry<String, Map<String, String>> revision : photosByRevision.entrySet()) {
                HashMap<String, ExpressionCfgData> binaries = new HashMap<>();
                for (String instancePID : revision.getValue().keySet()) {
                    ExpressionCfgData binary = binariesByInstance.get(instancePID);
                    if (binary != null && binary.exprCompiledForm != null && !binary.exprCompiledForm.isEmpty()) binaries.put(instancePID, binary);
                }
                Map<String, CfgPartialEffectivityFromCAs> effectivities = binaries.isEmpty() ? new HashMap<>()
                        : services.computePartialEffectivitiesFromCAList(expressionContext, binaries, changesOf(context, revision.getKey()).toArray(new String[0]),
                                CfgExpressionView.CFG_EXPRVIEW_PROJECTED, new HashMap<>());
                for (Map.Entry<String, String> photo : revision.getValue().entrySet()) {
                    CfgPartialEffectivityFromCAs effectivity = effectivities.get(photo.getKey());
                    if (effectivity == null) writePhoto(context, photo.getValue(), "", "", "");
                    else writePhoto(context, photo.getValue(), effectivity.effCompiledForm, effectivity.evolutionXML, effectivity.variantXML);
                }
            }
        }

        /** Every photo of these instances, with its revision and whether that revision is frozen. */
        private static List<Photo> photosOf(Context context, List<String> instancePIDs) throws MatrixException {
            String photos = "tomid[" + REL_PHOTO + "].";
            StringList selects = StringList.create(photos + "physicalid", photos + "from.physicalid", photos + "from.current");
            RelationshipWithSelectList rows = Relationship.getSelectRelationshipData(context, instancePIDs.toArray(new String[0]), selects);
            List<Photo> result = new ArrayList<>();
            for (int i = 0; i < instancePIDs.size(); i++) {
                RelationshipWithSelect row = rows.getElement(i);
                List<String> photoPIDs = row.getSelectDataList(selects.get(0));
                for (int j = 0; j < photoPIDs.size(); j++) {
                    result.add(new Photo(instancePIDs.get(i), photoPIDs.get(j), row.getSelectDataList(selects.get(1)).get(j),
                            STATE_FROZEN.equals(row.getSelectDataList(selects.get(2)).get(j))));
                }
            }
            return result;
        }

        private static List<String> changesOf(Context context, String cfgRevPID) throws MatrixException {
            String select = "from[" + REL_CHANGE + "].to.physicalid";
            return new ArrayList<>(new BusinessObject(cfgRevPID).select(context, StringList.create(select)).getSelectDataList(select));
        }

        private static void writePhoto(Context context, String photoPID, String compiledForm, String evolutionXML, String variantXML) throws MatrixException {
            MqlUtil.mqlCommand(context, "modify connection $1 $2 $3 $4 $5 $6 $7", photoPID, ATTR_COMPILED_FORM, nonNull(compiledForm),
                    ATTR_EVOLUTION, nonNull(evolutionXML), ATTR_VARIANT, nonNull(variantXML));
        }

        private static String nonNull(String value) {
            return value == null ? "" : value;
        }
    }
}
