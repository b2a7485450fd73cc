package com.lanvebex.plm.xrevisionadmin.itf;

public class xRevisionStrings {
    public static Object FilterCompiledFormRead;
    public static String FrozenxRevisionFCBRead;
    public static Object relComputedAllocation;
    public static Object relRevToMaster;
    public static Object relxRevisionAllocation;
    public static Object relxRevisionContext;
    public static Object targetPIDAttrRead;
}
