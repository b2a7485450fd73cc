/* Stand-in for the domain framework's DomainRelationship: connections of the in-memory kernel. */
package com.calnera.apps.domain;

import com.calnera.apps.domain.util.MapList;
import java.util.HashMap;
import java.util.Map;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.Store;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainRelationship {
    /** Deletes the connections (ids or physicalids) with the connections and paths that hang on them. */
    public static void disconnect(Context context, String[] ids, boolean unused) throws MatrixException {
        Store store = Store.get();
        for (String id : ids) {
            Store.Node n = store.require(id);
            if (!n.isConnection()) throw new MatrixException("'" + id + "' is not a connection");
            store.delete(n);
        }
    }

    /** One map of select to value per id, in the order of the ids; several values are joined by the BEL character. */
    public static MapList getInfo(Context context, String[] ids, StringList selects) throws MatrixException {
        MapList result = new MapList();
        for (RelationshipWithSelect row : Relationship.getSelectRelationshipData(context, ids, selects)) {
            Map<String, String> map = new HashMap<>();
            for (String select : selects) map.put(select, String.join("\u0007", row.getSelectDataList(select)));
            result.add(map);
        }
        return result;
    }
}
