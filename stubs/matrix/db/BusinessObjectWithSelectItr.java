package matrix.db;

public class BusinessObjectWithSelectItr {
    public BusinessObjectWithSelectItr(BusinessObjectWithSelectList arg0) { }
    public boolean next() { throw new UnsupportedOperationException(); }
    public BusinessObjectWithSelect obj() { throw new UnsupportedOperationException(); }
}
