/* Stand-in for the database kernel's matrix.db.BusinessObjectWithSelectList. */
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
    public BusinessObjectWithSelect getElement(int index) {
        return get(index);
    }
}
