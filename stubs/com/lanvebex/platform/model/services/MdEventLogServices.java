package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import java.util.Hashtable;
import matrix.db.Context;

public class MdEventLogServices {
    public static void logCreateEvent(Context arg0, String arg1, INavBusConnection arg2, IOxIdentifiable arg3, Object arg4, INavBusConnection arg5, boolean arg6, Hashtable<String,Object> arg7) { }
    public static void logUpdateEvent(Context arg0, String arg1, INavBusConnection arg2, IOxIdentifiable arg3, Object arg4, boolean arg5, Hashtable<String,Object> arg6) { }
}
