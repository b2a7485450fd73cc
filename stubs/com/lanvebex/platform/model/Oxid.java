/* Stand-in for the platform's Oxid: the identity of an object or connection of the kernel (physicalid, type, kind). */
package com.lanvebex.platform.model;

public class Oxid {
    private final String physicalid;
    private final String type;
    private final BaseKind kind;

    public Oxid(String physicalid, String type, BaseKind kind) {
        this.physicalid = physicalid;
        this.type = type;
        this.kind = kind;
    }

    public String getPhysicalid() {
        return physicalid;
    }

    public String getType() {
        return type;
    }

    /** The identifier of the object or connection: its physicalid. */
    public String getId() {
        return physicalid;
    }

    public BaseKind getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Oxid o && physicalid.equals(o.physicalid);
    }

    @Override
    public int hashCode() {
        return physicalid.hashCode();
    }

    @Override
    public String toString() {
        return kind + ":" + type + ":" + physicalid;
    }

    /** The oxid of a kernel object or connection (physicalid or id); an exception when there is none. */
    public static Oxid of(String idOrPid) throws Exception {
        matrix.db.Store.Node n = matrix.db.Store.get().require(idOrPid);
        if (n.isPath()) throw new Exception("'" + idOrPid + "' is a path, not an object or a connection");
        return new Oxid(n.pid, n.type, n.isBus() ? BaseKind.businessobject : BaseKind.connection);
    }
}
