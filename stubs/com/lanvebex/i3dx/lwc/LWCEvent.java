package com.lanvebex.i3dx.lwc;

public class LWCEvent {
    public LWCEvent(String arg0, boolean arg1, String arg2, String arg3) { }
    public LWCEvent(String arg0, String arg1, String arg2, String arg3, boolean arg4, String arg5, String arg6) { }
    public void setActionId(String arg0) { }
    public void setDerivedFromId(String arg0) { }
    public void setInstanceOf(String arg0) { }
    public void setOwnerId(String arg0) { }
}
