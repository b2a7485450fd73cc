/* Stand-in for the database kernel's matrix.db.PathQueryIterator. */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class PathQueryIterator {
    private final Iterator<PathWithSelect> rows;

    PathQueryIterator(List<PathWithSelect> rows) {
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
