/* Stand-in for the database kernel's matrix.db.QueryIterator. */
package matrix.db;

import java.util.List;

public class QueryIterator extends RowIterator<BusinessObjectWithSelect> {
    QueryIterator(List<BusinessObjectWithSelect> rows) {
        super(rows);
    }
}
