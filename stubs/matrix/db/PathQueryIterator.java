/* Stand-in for the database kernel's matrix.db.PathQueryIterator. */
package matrix.db;

import java.util.List;

public class PathQueryIterator extends RowIterator<PathWithSelect> {
    PathQueryIterator(List<PathWithSelect> rows) {
        super(rows);
    }
}
