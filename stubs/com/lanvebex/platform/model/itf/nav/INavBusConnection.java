package com.lanvebex.platform.model.itf.nav;

public interface INavBusConnection {
    IOxIdentifiable getFrom() throws Exception;
    Object getTo() throws Exception;
}
