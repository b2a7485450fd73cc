/* Stand-in for the database kernel's matrix.db.Relationship: a connection of the in-memory store, by id or physicalid. */
package matrix.db;

import matrix.db.Store.Node;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship {
    /** The id or physicalid this connection was made from. */
    protected final String relationshipId;

    public Relationship(String relationshipId) {
        this.relationshipId = relationshipId;
    }

    /** The id this connection was made from (the dotted id for a connection read with selects). */
    public String getName() {
        return relationshipId;
    }

    /** One row per id, in the order of the ids; an id that is not a connection gives a row of empty values. */
    public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] ids, StringList selects) throws MatrixException {
        RelationshipWithSelectList list = new RelationshipWithSelectList();
        for (String id : ids) {
            Node n = Store.get().find(id);
            if (n != null && !n.isConnection()) n = null;
            list.add(new RelationshipWithSelect(n == null ? id : n.id, Selects.row(n, selects)));
        }
        return list;
    }

    public static RelationshipWithSelectList getSelectRelationshipData(Context context, StringList ids, StringList selects) throws MatrixException {
        return getSelectRelationshipData(context, ids.toArray(new String[0]), selects);
    }

    public static RelationshipWithSelectList getSelectRelationshipData(Context context, StringList ids, StringList selects, boolean isPromoteConnection) throws MatrixException {
        return getSelectRelationshipData(context, ids.toArray(new String[0]), selects);
    }

    Node node() throws MatrixException {
        Node n = Store.get().require(relationshipId);
        if (!n.isConnection()) throw new MatrixException("'" + relationshipId + "' is not a connection");
        return n;
    }

    public void open(Context context) throws MatrixException {
        node();
    }

    /** The type of the connection, null if there is no such connection. */
    public String getTypeName() {
        Node n = Store.get().find(relationshipId);
        return n == null ? null : n.type;
    }

    /** The object at the from end, null if that end is a connection. */
    public BusinessObject getFrom() throws MatrixException {
        Node end = node().from;
        return end.isBus() ? new BusinessObject(end.id) : null;
    }

    /** The object at the to end, null if that end is a connection. */
    public BusinessObject getTo() throws MatrixException {
        Node end = node().to;
        return end.isBus() ? new BusinessObject(end.id) : null;
    }

    public Attribute getAttributeValues(Context context, String name, boolean unused) throws MatrixException {
        return new Attribute(new AttributeType(name), Store.get().attribute(node(), name));
    }

    public BusinessInterfaceList getBusinessInterfaces(Context context) throws MatrixException {
        BusinessInterfaceList list = new BusinessInterfaceList();
        for (String itf : node().interfaces) list.add(new BusinessInterface(itf));
        return list;
    }

    public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
        Node n = node();
        for (Attribute a : attributes) Store.get().setAttribute(n, a.getName(), a.getValue());
    }
}
