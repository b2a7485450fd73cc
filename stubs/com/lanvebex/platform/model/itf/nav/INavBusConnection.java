/* Stand-in for the platform's INavBusConnection: a navigable connection of the kernel, with its two ends. */
package com.lanvebex.platform.model.itf.nav;

public interface INavBusConnection extends IOxIdentifiable {
    IOxIdentifiable getFrom() throws Exception;

    IOxIdentifiable getTo() throws Exception;
}
