/* Stand-in for the database kernel's matrix.db.Query: finds business objects of the in-memory store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import matrix.db.Store.Node;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {
    private String type = "*";
    private String where = "";

    public Query(String name) {
    }

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    /** The objects of the type (or a derived type) satisfying the where clause, in creation order. */
    public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
        List<BusinessObjectWithSelect> rows = new ArrayList<>();
        for (Node n : Store.get().nodes()) {
            if (n.isBus() && Store.get().isKindOf(n.type, type) && Selects.matches(n, where)) {
                rows.add(new BusinessObjectWithSelect(n.id, Selects.row(n, selects)));
            }
        }
        return new QueryIterator(rows);
    }

    public void close(Context context) {
        // nothing held open
    }
}
