/* Stand-in for the platform's LWCEvent: one change-log event (what changed, how, with its owner, origin and change action). */
package com.lanvebex.i3dx.lwc;

public class LWCEvent {
    private final String id;
    private final boolean connection;
    private final String eventType;
    private String ownerId;
    private String derivedFromId;
    private String actionId;

    /** An event on the object or connection of that id. */
    public LWCEvent(String id, boolean isConnection, String eventType, String details) {
        this(id, null, null, null, isConnection, eventType, details);
    }

    /** An event with the logical (or source) id, the path and the type of what changed; only what is read is kept. */
    public LWCEvent(String id, String logicalId, String path, String type, boolean isConnection, String eventType, String details) {
        this.id = id;
        this.connection = isConnection;
        this.eventType = eventType;
    }

    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public void setInstanceOf(String instanceOf) { }
    public void setDerivedFromId(String derivedFromId) { this.derivedFromId = derivedFromId; }
    public void setActionId(String actionId) { this.actionId = actionId; }

    public String getId() { return id; }
    public String getEventType() { return eventType; }
    public String getOwnerId() { return ownerId; }
    public String getActionId() { return actionId; }

    @Override
    public String toString() {
        return eventType + " " + (connection ? "connection " : "object ") + id + (ownerId == null ? "" : " owner " + ownerId)
            + (derivedFromId == null ? "" : " from " + derivedFromId) + (actionId == null ? "" : " action " + actionId);
    }
}
