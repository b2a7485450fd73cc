/* Stand-in for the database kernel: the rows of a query result, handed out one by one. */
package matrix.db;

import java.util.Iterator;
import java.util.List;

class RowIterator<T> {
    private final Iterator<T> rows;

    RowIterator(List<T> rows) {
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
