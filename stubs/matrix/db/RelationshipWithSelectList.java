/* Stand-in for the database kernel's matrix.db.RelationshipWithSelectList. */
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {
    public RelationshipWithSelect getElement(int index) {
        return get(index);
    }
}
