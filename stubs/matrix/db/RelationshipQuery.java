/* Stand-in for the database kernel's matrix.db.RelationshipQuery: finds connections of the in-memory store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import matrix.db.Store.Node;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery {
    private String type = "*";
    private String where = "";

    public RelationshipQuery() {
    }

    public void setVaultPattern(String vaultPattern) {
        // one vault in this kernel
    }

    public void setRelationshipType(String type) {
        this.type = type;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    /** The connections of the type (or a derived type) satisfying the where clause, in creation order. */
    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize, Object unused, boolean unused2) throws MatrixException {
        List<RelationshipWithSelect> rows = new ArrayList<>();
        for (Node n : Store.get().nodes()) {
            if (n.isConnection() && Store.get().isKindOf(n.type, type) && Selects.matches(n, where)) {
                rows.add(new RelationshipWithSelect(n.id, Selects.row(n, selects)));
            }
        }
        return new RelationshipQueryIterator(rows);
    }

    public void close(Context context) {
        // nothing held open
    }
}
