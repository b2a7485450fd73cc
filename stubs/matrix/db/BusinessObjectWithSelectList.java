package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
    public Object getElement(int arg0) { throw new UnsupportedOperationException(); }
}
