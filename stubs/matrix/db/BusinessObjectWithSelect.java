/* Stand-in for the database kernel's matrix.db.BusinessObjectWithSelect: an object with the values of its selects. */
package matrix.db;

import java.util.Map;
import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject {
    private final Map<String, StringList> data;

    BusinessObjectWithSelect(String objectId, Map<String, StringList> data) {
        super(objectId);
        this.data = data;
    }

    /** The first value of the select, "" if it has none, null if it was not selected. */
    @Override
    public String getSelectData(String select) {
        return Selects.first(data, select);
    }

    /** All values of the select (empty if none), null if it was not selected. */
    public StringList getSelectDataList(String select) {
        return Selects.all(data, select);
    }
}
