/* Stand-in for the database kernel's matrix.db.QueryIterator. */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator {
    private final Iterator<BusinessObjectWithSelect> rows;

    QueryIterator(List<BusinessObjectWithSelect> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Object next() {
        return rows.next();
    }

    public void close() {
        // nothing held open
    }
}
