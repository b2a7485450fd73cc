package com.lanvebex.i3dx.lwc;

import java.util.List;
import matrix.db.Context;
import matrix.util.MatrixException;

public class LWCServices {
    public static void beginUserfact(Context arg0, String arg1, String arg2) throws MatrixException { }
    public static void endUserfact(Context arg0) throws MatrixException { }
    public static void logEvents(Context arg0, List<LWCEvent> arg1) throws MatrixException { }
}
