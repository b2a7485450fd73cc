/*
 * Stand-in for the platform's LWCServices (change log): user facts and their events are recorded in memory, per
 * context, and can be read back with getRecordedUserfacts.
 */
package com.lanvebex.i3dx.lwc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import matrix.db.Context;
import matrix.util.MatrixException;

public class LWCServices {

    /** A user fact: a named group of events logged by one user. */
    public static final class Userfact {
        private final String name;
        private final String details;
        private final String user;
        private final List<LWCEvent> events = new ArrayList<>();

        private Userfact(String name, String details, String user) {
            this.name = name;
            this.details = details;
            this.user = user;
        }

        public String getName() { return name; }
        public String getDetails() { return details; }
        public String getUser() { return user; }
        public List<LWCEvent> getEvents() { return Collections.unmodifiableList(events); }

        @Override
        public String toString() {
            return name + " by " + user + " " + events;
        }
    }

    private static final List<Userfact> RECORDED = new ArrayList<>();
    private static final Map<Context, Deque<Userfact>> OPEN = new IdentityHashMap<>();

    /** Opens a user fact on the context; the events logged until endUserfact belong to it. */
    public static synchronized void beginUserfact(Context context, String userFact, String details) throws MatrixException {
        if (userFact == null || userFact.isEmpty()) throw new MatrixException("A user fact needs a name");
        Userfact fact = new Userfact(userFact, details, context.getUser());
        OPEN.computeIfAbsent(context, c -> new ArrayDeque<>()).push(fact);
        RECORDED.add(fact);
    }

    /** Logs the events in the user fact opened last on the context. */
    public static synchronized void logEvents(Context context, List<LWCEvent> events) throws MatrixException {
        Deque<Userfact> open = OPEN.get(context);
        if (open == null || open.isEmpty()) throw new MatrixException("No user fact is open to log events in");
        open.peek().events.addAll(events);
    }

    /** Closes the user fact opened last on the context. */
    public static synchronized void endUserfact(Context context) throws MatrixException {
        Deque<Userfact> open = OPEN.get(context);
        if (open == null || open.isEmpty()) throw new MatrixException("No user fact is open");
        open.pop();
        if (open.isEmpty()) OPEN.remove(context);
    }

    /** Every user fact begun so far, oldest first, with its events (a copy of the list). */
    public static synchronized List<Userfact> getRecordedUserfacts() {
        return new ArrayList<>(RECORDED);
    }

    public static synchronized void clearRecords() {
        RECORDED.clear();
    }
}
