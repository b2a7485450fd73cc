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

    /** One recorded event. */
    public static final class Event {
        private final String kind, user, message, connectionPid, fromPid, toPid, sourcePid;

        private Event(String kind, String user, String message, IOxIdentifiable connection, IOxIdentifiable from, IOxIdentifiable to, IOxIdentifiable source) {
            this.kind = kind;
            this.user = user;
            this.message = message;
            this.connectionPid = pid(connection);
            this.fromPid = pid(from);
            this.toPid = pid(to);
            this.sourcePid = pid(source);
        }

        private static String pid(IOxIdentifiable node) {
            return node == null ? null : node.getOxid().getPhysicalid();
        }

        public String getKind() { return kind; }
        public String getUser() { return user; }
        public String getMessage() { return message; }
        public String getConnectionPid() { return connectionPid; }
        public String getFromPid() { return fromPid; }
        public String getToPid() { return toPid; }
        public String getSourcePid() { return sourcePid; }
    }

    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    /** Records that a connection was created (from a source connection, for a duplicate). */
    public static void logCreateEvent(Context context, String message, INavBusConnection connection, IOxIdentifiable from, IOxIdentifiable to,
            INavBusConnection source, boolean unused, Hashtable<String, Object> parameters) {
        EVENTS.add(new Event("create", context.getUser(), message, connection, from, to, source));
    }

    /** Records that a connection was updated. */
    public static void logUpdateEvent(Context context, String message, INavBusConnection connection, IOxIdentifiable from, IOxIdentifiable to,
            boolean unused, Hashtable<String, Object> parameters) {
        EVENTS.add(new Event("update", context.getUser(), message, connection, from, to, null));
    }

    /** The events recorded so far, oldest first (a copy). */
    public static List<Event> getRecordedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    public static void clearRecordedEvents() {
        EVENTS.clear();
    }
}
