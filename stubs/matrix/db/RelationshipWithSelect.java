/* Stand-in for the database kernel's matrix.db.RelationshipWithSelect: a connection with the values of its selects. */
package matrix.db;

import java.util.Map;
import matrix.util.StringList;

public class RelationshipWithSelect extends Relationship {
    private final Map<String, StringList> data;

    RelationshipWithSelect(String relationshipId, Map<String, StringList> data) {
        super(relationshipId);
        this.data = data;
    }

    /** The first value of the select, "" if it has none, null if it was not selected. */
    public String getSelectData(String select) {
        return Selects.first(data, select);
    }

    /** All values of the select (empty if none), null if it was not selected. */
    public StringList getSelectDataList(String select) {
        return Selects.all(data, select);
    }
}
