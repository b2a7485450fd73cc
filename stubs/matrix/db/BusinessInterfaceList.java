package matrix.db;

import java.util.ArrayList;

public class BusinessInterfaceList extends ArrayList<BusinessInterface> {
    public BusinessInterface find(String arg0) { throw new UnsupportedOperationException(); }
}
