/* Stand-in for the database kernel's matrix.db.BusinessInterfaceList: the interfaces of an object or connection. */
package matrix.db;

import java.util.ArrayList;

public class BusinessInterfaceList extends ArrayList<BusinessInterface> {
    /** The interface of that name, null if absent. */
    public BusinessInterface find(String name) {
        for (BusinessInterface itf : this) if (itf.getName().equals(name)) return itf;
        return null;
    }
}
