/* Stand-in for the database kernel's matrix.db.RelationshipQueryIterator. */
package matrix.db;

import java.util.List;

public class RelationshipQueryIterator extends RowIterator<RelationshipWithSelect> {
    RelationshipQueryIterator(List<RelationshipWithSelect> rows) {
        super(rows);
    }
}
