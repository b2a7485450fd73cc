package matrix.db;

import matrix.util.StringList;

public class Query {
    public Query(String arg0) { }
    public void close(Context arg0) { }
    public QueryIterator getIterator(Context arg0, StringList arg1, short arg2) { throw new UnsupportedOperationException(); }
    public void setBusinessObjectType(String arg0) { }
    public void setWhereExpression(String arg0) { }
}
