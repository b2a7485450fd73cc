/* Stand-in for the database kernel's matrix.db.RelationshipQueryIterator. */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class RelationshipQueryIterator {
    private final Iterator<RelationshipWithSelect> rows;

    RelationshipQueryIterator(List<RelationshipWithSelect> rows) {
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
