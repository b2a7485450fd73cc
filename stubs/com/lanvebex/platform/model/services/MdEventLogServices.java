/* Stand-in for the platform's MdEventLogServices: the create and update events of connections, recorded in memory. */
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import matrix.db.Context;

public class MdEventLogServices {

    /** One recorded event: its kind and the connection it is about. */
    public static final class Event {
        private final String kind, connectionPid;

        private Event(String kind, IOxIdentifiable connection) {
            this.kind = kind;
            this.connectionPid = connection == null ? null : connection.getOxid().getPhysicalid();
        }

        public String getKind() { return kind; }
        public String getConnectionPid() { return connectionPid; }
    }

    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    /** Records that a connection was created (from a source connection, for a duplicate). */
    public static void logCreateEvent(Context context, String message, INavBusConnection connection, IOxIdentifiable from, IOxIdentifiable to,
            INavBusConnection source, boolean unused, Hashtable<String, Object> parameters) {
        EVENTS.add(new Event("create", connection));
    }

    /** Records that a connection was updated. */
    public static void logUpdateEvent(Context context, String message, INavBusConnection connection, IOxIdentifiable from, IOxIdentifiable to,
            boolean unused, Hashtable<String, Object> parameters) {
        EVENTS.add(new Event("update", connection));
    }

    /** The events recorded so far, oldest first (a copy). */
    public static List<Event> getRecordedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }
}
