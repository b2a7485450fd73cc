package matrix.db;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject {
    public BusinessObjectWithSelect() {
        super(null);
    }
    public String getSelectData(String arg0) { throw new UnsupportedOperationException(); }
    public StringList getSelectDataList(String arg0) { throw new UnsupportedOperationException(); }
}
