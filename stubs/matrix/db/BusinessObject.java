package matrix.db;

import matrix.util.StringList;

public class BusinessObject {
    public BusinessObject(String arg0) { }
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context arg0, StringList arg1, StringList arg2) { throw new UnsupportedOperationException(); }
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context arg0, String[] arg1, StringList arg2) { throw new UnsupportedOperationException(); }
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context arg0, StringList arg1, StringList arg2, boolean arg3) { throw new UnsupportedOperationException(); }
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context arg0, String[] arg1, StringList arg2, boolean arg3) { throw new UnsupportedOperationException(); }
    public String getName() { throw new UnsupportedOperationException(); }
    public String getObjectId() { throw new UnsupportedOperationException(); }
    public String getSelectData(String arg0) { throw new UnsupportedOperationException(); }
    public void open(Context arg0) { }
    public String select(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public BusinessObjectWithSelect select(Context arg0, StringList arg1) { throw new UnsupportedOperationException(); }
}
