/* Stand-in for the database kernel's matrix.db.PathWithSelect: a path with the values of its selects. */
package matrix.db;

import java.util.Map;
import matrix.util.StringList;

public class PathWithSelect {
    private final Map<String, StringList> data;

    PathWithSelect(Map<String, StringList> data) {
        this.data = data;
    }

    /** The first value of the select, "" if it has none, null if it was not selected. */
    public String getSelectData(String select) {
        return Selects.first(data, select);
    }
}
