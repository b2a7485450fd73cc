/*
 * Stand-in for the xRevision graph application's factory: reads xRevision graph masters (type
 * "xRevision Graph Master") and their computed allocations to Model Versions from the in-memory kernel.
 */
package com.lanvebex.plm.xrevisiongraph.factory;

import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewVariantValuesFinder;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class xRevisionGraphFactory {
    static final String TYPE_GRAPH_MASTER = "xRevision Graph Master";
    private static final String SELECT_TARGETS = "from[" + xRevisionStrings.relComputedAllocation + "]." + xRevisionStrings.targetPIDAttrRead;
    private static final String SELECT_ALLOCATION_EFFECTIVITY = "from[" + xRevisionStrings.relComputedAllocation + "].attribute[UnifiedEffectivity.EffCompiledForm]";
    private static final String SELECT_FILTER = "attribute[Filter Compiled Form]";

    public static xRevisionGraphFactory getIxRevisionGraphFactory(Context context) {
        return new xRevisionGraphFactory();
    }

    /** The graph masters among the ids, keyed by the id as given; ids that are not graph masters are left out. */
    public Map<String, IxRevisionGraphMaster> retrieveGraphMasters(Context context, Set<String> masterPIDs) throws MatrixException {
        Map<String, IxRevisionGraphMaster> masters = new HashMap<>();
        String[] ids = masterPIDs.toArray(new String[0]);
        BusinessObjectWithSelectList rows = BusinessObject.getSelectBusinessObjectData(context, ids,
                StringList.create("physicalid", "type.kindof[" + TYPE_GRAPH_MASTER + "]"));
        for (int i = 0; i < ids.length; i++) {
            BusinessObjectWithSelect row = rows.getElement(i);
            if ("TRUE".equals(row.getSelectData("type.kindof[" + TYPE_GRAPH_MASTER + "]"))) {
                masters.put(ids[i], new GraphMaster(row.getSelectData("physicalid")));
            }
        }
        return masters;
    }

    private static final class GraphMaster implements IxRevisionGraphMaster {
        private final String masterPID;

        GraphMaster(String masterPID) {
            this.masterPID = masterPID;
        }

        @Override
        public Map<String, String> getScope(Context context) throws MatrixException {
            String[] mvPIDs = allocations(context).keySet().toArray(new String[0]);
            Map<String, String> scope = new LinkedHashMap<>();
            BusinessObjectWithSelectList rows = BusinessObject.getSelectBusinessObjectData(context, mvPIDs,
                    StringList.create("to[Main Product].from.physicalid", "to[Products].from.physicalid"));
            for (int i = 0; i < mvPIDs.length; i++) {
                BusinessObjectWithSelect row = rows.getElement(i);
                String modelPID = row.getSelectData("to[Main Product].from.physicalid");
                if (modelPID.isEmpty()) modelPID = row.getSelectData("to[Products].from.physicalid");
                if (!modelPID.isEmpty()) scope.merge(modelPID, mvPIDs[i], (a, b) -> a + "," + b);
            }
            return scope;
        }

        /**
         * The variant values offered by the Model Versions of the model whose computed allocation (an effectivity
         * on the graph's xRevisions) intersects the filter.
         */
        @Override
        public Map<String, String> getAvailableVariantValues(Context context, String compiledFilter, String modelPID) throws Exception {
            String allocated = getScope(context).get(modelPID);
            if (allocated == null) return new HashMap<>();
            Map<String, List<String>> allocations = allocations(context);
            IConfigExpressionAnalysisServices analysis = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(context));
            List<String> kept = new ArrayList<>();
            for (String mvPID : allocated.split(",")) {
                for (String allocation : allocations.get(mvPID)) {
                    if (compiledFilter == null || compiledFilter.isEmpty()
                            || analysis.isIntersect(allocation, compiledFilter, CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
                        kept.add(mvPID);
                        break;
                    }
                }
            }
            if (kept.isEmpty()) return new HashMap<>();
            BusinessObjectWithSelectList rows = BusinessObject.getSelectBusinessObjectData(context, kept.toArray(new String[0]), StringList.create(SELECT_FILTER));
            Map<String, String> filters = new HashMap<>();
            for (int i = 0; i < kept.size(); i++) filters.put(kept.get(i), rows.getElement(i).getSelectData(SELECT_FILTER));
            return new ConfigCloudViewVariantValuesFinder().getVariantValues(context, new LinkedHashSet<>(kept), filters, null, null);
        }

        /** Per Model Version the master's computed allocations target, the effectivities of those allocations. */
        private Map<String, List<String>> allocations(Context context) throws MatrixException {
            StringList selects = StringList.create(SELECT_TARGETS, SELECT_ALLOCATION_EFFECTIVITY);
            BusinessObjectWithSelect row = new BusinessObject(masterPID).select(context, selects);
            List<String> targets = row.getSelectDataList(SELECT_TARGETS);
            List<String> effectivities = row.getSelectDataList(SELECT_ALLOCATION_EFFECTIVITY);
            Map<String, List<String>> allocations = new LinkedHashMap<>();
            for (int i = 0; i < targets.size(); i++) {
                if (!targets.get(i).isEmpty()) allocations.computeIfAbsent(targets.get(i), k -> new ArrayList<>()).add(effectivities.get(i));
            }
            return allocations;
        }
    }
}
