/*
 * Finds, for a set of model physical ids, which model versions and manufacturing plans lie inside
 * the model's frozen filter of their kind. getFrozenCriteriaListByModels reads every model in one
 * bulk select, with its frozen filters and the navigations to its criteria. filtersOf pairs each
 * reached criterion with its compiled filter, and frozenOf asks the expression analysis service
 * whether that filter is included in the frozen one. One analysis service is built per call and
 * shared by all models.
 */
package com.lanvebex.plm.config.expression.services.immutability;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices.CfgInclusion;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/** The frozen criteria of models. */
public class ModelImmutabilityServices {

    private static final String LOGGER = "ConfigExpressionModeler";
    private static final String FILTER = "attribute[Filter Compiled Form]";
    private static final String MV_FCB = "attribute[CfgPreComputedInformation.Frozen Model Version FCB]";
    private static final String MP_FCB = "attribute[CfgPreComputedInformation.Frozen Manufacturing Plan FCB]";
    private static final String UNIT_FCB = "attribute[CfgPreComputedInformation.Frozen Unit FCB]";
    /**
     * Model versions are reached through either relationship; both are selected and merged into
     * one map, so a version found by both appears once.
     */
    private static final String[] MV_RELS = { "from[Main Product].to.", "from[Products].to." };
    /**
     * Manufacturing plans are two hops away, through the series master and then its managed
     * series.
     */
    private static final String MP_REL = "to[Series Master].from.from[Managed Series].to.";

    /**
     * Per model, its frozen model versions ("frozenModelVersions"), manufacturing plans ("frozenManufPlans")
     * and units ("frozenUnits"): lists of maps {"physicalid", "attribute[Filter Compiled Form]"}. A criterion is
     * frozen when its filter is included in the model's frozen filter of its kind. Units are plain numbers in
     * the dictionary (no object to list), so their list is empty. A model without frozen filters gets an
     * empty map.
     */
    public static Map<String, Map<String, Object>> getFrozenCriteriaListByModels(Context context, Set<String> modelPIDs) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "getFrozenCriteriaListByModels");
        Map<String, Map<String, Object>> result = new HashMap<>();
        try {
            // Each navigation is selected twice, for physicalid and for the filter, so filtersOf
            // can pair the two returned lists by position.
            StringList selects = StringList.create("physicalid", "name", MV_FCB, MP_FCB, UNIT_FCB, MP_REL + "physicalid", MP_REL + FILTER);
            for (String rel : MV_RELS) {
                selects.add(rel + "physicalid");
                selects.add(rel + FILTER);
            }
            IConfigExpressionAnalysisServices analysis = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(context));
            for (Object row : BusinessObject.getSelectBusinessObjectData(context, modelPIDs.toArray(new String[0]), selects)) {
                BusinessObjectWithSelect model = (BusinessObjectWithSelect) row;
                String modelPID = model.getSelectData("physicalid");
                // A row whose physicalid comes back empty is skipped and gets no entry in the
                // result.
                if (modelPID.isEmpty()) {
                    continue;
                }
                Map<String, Object> frozen = new HashMap<>();
                String mvFCB = model.getSelectData(MV_FCB);
                String mpFCB = model.getSelectData(MP_FCB);
                // Only a model with at least one frozen filter gets the three lists; the unit
                // filter alone is enough to enter here even though no unit is ever listed.
                if (!mvFCB.isEmpty() || !mpFCB.isEmpty() || !model.getSelectData(UNIT_FCB).isEmpty()) {
                    Map<String, String> modelVersions = new HashMap<>();
                    for (String rel : MV_RELS) {
                        modelVersions.putAll(filtersOf(model, rel));
                    }
                    // Versions with no stored filter get one computed by the filter binary
                    // service, whose results overwrite their empty entries; for example, of three
                    // versions with one unfiltered, a set of one is passed.
                    HashSet<String> withoutFilter = new HashSet<>();
                    modelVersions.forEach((mv, filter) -> { if (filter.isEmpty()) withoutFilter.add(mv); });
                    if (!withoutFilter.isEmpty()) {
                        modelVersions.putAll(new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(context, model.getSelectData("name"), modelPID,
                                withoutFilter, true));
                    }
                    // Each kind is tested only against its own frozen filter, so an empty
                    // manufacturing plan filter yields an empty plan list while versions are still
                    // checked.
                    frozen.put("frozenModelVersions", frozenOf(analysis, modelVersions, modelPID, mvFCB));
                    frozen.put("frozenManufPlans", frozenOf(analysis, filtersOf(model, MP_REL), modelPID, mpFCB));
                    frozen.put("frozenUnits", new ArrayList<Map<Object, Object>>());
                }
                result.put(modelPID, frozen);
            }
        } finally {
            // Tracing out runs even when the select or the analysis throws, balancing the trace
            // in.
            ConfigTrace.TraceOut(LOGGER);
        }
        return result;
    }

    /** The criteria reached from the model by the navigation, with their filter. */
    private static Map<String, String> filtersOf(BusinessObjectWithSelect model, String navigation) {
        Map<String, String> filters = new HashMap<>();
        StringList pids = model.getSelectDataList(navigation + "physicalid");
        StringList forms = model.getSelectDataList(navigation + FILTER);
        // If fewer filters than ids come back, the trailing criteria get an empty filter, which
        // frozenOf skips as not frozen.
        for (int i = 0; i < pids.size(); i++) {
            filters.put(pids.get(i), i < forms.size() ? forms.get(i) : "");
        }
        return filters;
    }

    /** The criteria whose filter is included in the frozen filter. */
    private static List<Map<Object, Object>> frozenOf(IConfigExpressionAnalysisServices analysis, Map<String, String> filters, String modelPID,
            String frozenFilter) throws Exception {
        List<Map<Object, Object>> frozen = new ArrayList<>();
        if (frozenFilter.isEmpty()) {
            return frozen;
        }
        // The analysis service takes frozen filters keyed by model and answers under the same key,
        // so the single entry is keyed by modelPID and read back with it.
        Map<String, String> modelToFrozenFilter = new HashMap<>();
        modelToFrozenFilter.put(modelPID, frozenFilter);
        for (Map.Entry<String, String> criterion : filters.entrySet()) {
            if (criterion.getValue() == null || criterion.getValue().isEmpty()) {
                continue;
            }
            // A fresh result map per criterion keeps an earlier answer from being read for this
            // one.
            Map<String, CfgInclusion> inclusion = new HashMap<>();
            analysis.isFilterIncludedIn(criterion.getValue(), modelToFrozenFilter, inclusion);
            // Only a full inclusion counts; any other answer, or no answer at all, leaves the
            // criterion out.
            if (inclusion.get(modelPID) == CfgInclusion.Cfg_Included) {
                Map<Object, Object> item = new HashMap<>();
                item.put("physicalid", criterion.getKey());
                item.put(FILTER, criterion.getValue());
                frozen.add(item);
            }
        }
        return frozen;
    }
}
