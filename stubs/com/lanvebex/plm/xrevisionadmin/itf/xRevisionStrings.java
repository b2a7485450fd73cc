/*
 * Stand-in for the xRevision administration application's schema names: the relationships that tie
 * references, xRevisions, their graph master and the Model Versions they are allocated to, and the
 * complete selectables of the attributes the configuration modeler reads on them.
 */
package com.lanvebex.plm.xrevisionadmin.itf;

public class xRevisionStrings {
    /** Reference -> xRevision graph master. */
    public static final String relxRevisionContext = "xRevisionContext";
    /** xRevision -> its graph master. */
    public static final String relRevToMaster = "xRevisionToMaster";
    /** xRevision -> Model Version it is allocated to (its mere existence means "allocated"). */
    public static final String relxRevisionAllocation = "xRevisionAllocation";
    /** Graph master -> Model Version, carrying the computed allocation effectivity. */
    public static final String relComputedAllocation = "xRevisionComputedAllocation";

    /** The filter compiled form of an xRevision. */
    public static final String FilterCompiledFormRead = "attribute[Filter Compiled Form]";
    /** The physicalid of the Model Version a computed allocation targets. */
    public static final String targetPIDAttrRead = "attribute[xRevisionComputedAllocation.TargetPID]";
    /** The frozen xRevision filter of a Model (next to the three other frozen filters). */
    public static final String FrozenxRevisionFCBRead = "attribute[CfgPreComputedInformation.Frozen xRevision FCB]";
}
