/* Stand-in for the database kernel's matrix.db.BusinessObject: a business object of the in-memory store, by id or physicalid. */
package matrix.db;

import matrix.db.Store.Node;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
    /** The id or physicalid this object was made from. */
    protected final String objectId;

    public BusinessObject(String objectId) {
        this.objectId = objectId;
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, StringList ids, StringList selects) throws MatrixException {
        return getSelectBusinessObjectData(context, ids.toArray(new String[0]), selects);
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, StringList ids, StringList selects, boolean isPromoteConnection) throws MatrixException {
        return getSelectBusinessObjectData(context, ids.toArray(new String[0]), selects);
    }

    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects, boolean isPromoteConnection) throws MatrixException {
        return getSelectBusinessObjectData(context, ids, selects);
    }

    /** One row per id, in the order of the ids; an id that is not an object gives a row of empty values. */
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects) throws MatrixException {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String id : ids) {
            Node n = Store.get().find(id);
            if (n != null && !n.isBus()) n = null;
            list.add(new BusinessObjectWithSelect(n == null ? id : n.id, Selects.row(n, selects)));
        }
        return list;
    }

    Node node() throws MatrixException {
        Node n = Store.get().require(objectId);
        if (!n.isBus()) throw new MatrixException("'" + objectId + "' is not a business object");
        return n;
    }

    public String getName() {
        Node n = Store.get().find(objectId);
        return n == null ? "" : n.name;
    }

    /** The object's id (dotted form). */
    public String getObjectId() {
        Node n = Store.get().find(objectId);
        return n == null ? objectId : n.id;
    }

    /** Nothing is selected on a plain object: null (see BusinessObjectWithSelect). */
    public String getSelectData(String select) {
        return null;
    }

    public void open(Context context) throws MatrixException {
        node();
    }

    public String select(Context context, String select) throws MatrixException {
        return select(context, new StringList(select)).getSelectData(select);
    }

    public BusinessObjectWithSelect select(Context context, StringList selects) throws MatrixException {
        Node n = node();
        return new BusinessObjectWithSelect(n.id, Selects.row(n, selects));
    }
}
