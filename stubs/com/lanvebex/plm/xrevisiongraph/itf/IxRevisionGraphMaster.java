/*
 * Stand-in for the xRevision graph application's graph master: the master object of an xRevision
 * graph, read from the in-memory kernel.
 */
package com.lanvebex.plm.xrevisiongraph.itf;

import java.util.Map;
import matrix.db.Context;

public interface IxRevisionGraphMaster {
    /** The Models the graph is allocated to: Model pid -> the allocated Model Version pids, comma-separated. */
    Map<String, String> getScope(Context context) throws Exception;

    /**
     * The variant values available on a Model of the scope, over its Model Versions whose computed allocation
     * (an effectivity on the graph's xRevisions) intersects the compiled filter ("" = no restriction).
     */
    Map<String, String> getAvailableVariantValues(Context context, String compiledFilter, String modelPID) throws Exception;
}
