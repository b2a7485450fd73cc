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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
            StringList targets = new BusinessObject(masterPID).select(context, StringList.create(SELECT_TARGETS)).getSelectDataList(SELECT_TARGETS);
            Map<String, String> scope = new LinkedHashMap<>();
            if (targets.isEmpty()) return scope;
            String[] mvPIDs = new LinkedHashSet<>(targets).toArray(new String[0]);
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

        @Override
        public Map<String, String> getAvailableVariantValues(Context context, String compiledFilter, String modelPID) throws Exception {
            String allocated = getScope(context).get(modelPID);
            if (allocated == null) return new HashMap<>();
            String[] mvPIDs = allocated.split(",");
            BusinessObjectWithSelectList rows = BusinessObject.getSelectBusinessObjectData(context, mvPIDs, StringList.create(SELECT_FILTER));
            IConfigExpressionAnalysisServices analysis = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(context));
            Map<String, String> filters = new HashMap<>();
            Set<String> kept = new LinkedHashSet<>();
            for (int i = 0; i < mvPIDs.length; i++) {
                String mvFilter = rows.getElement(i).getSelectData(SELECT_FILTER);
                filters.put(mvPIDs[i], mvFilter);
                if (compiledFilter == null || compiledFilter.isEmpty()
                        || analysis.isIntersect(mvFilter, compiledFilter, CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
                    kept.add(mvPIDs[i]);
                }
            }
            if (kept.isEmpty()) return new HashMap<>();
            return new ConfigCloudViewVariantValuesFinder().getVariantValues(context, kept, filters, null, null);
        }
    }
}
