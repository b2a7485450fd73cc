package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery {
    public RelationshipQuery() { }
    public void close(Context arg0) { }
    public RelationshipQueryIterator getIterator(Context arg0, StringList arg1, short arg2, Object arg3, boolean arg4) throws MatrixException { throw new UnsupportedOperationException(); }
    public void setRelationshipType(String arg0) { }
    public void setVaultPattern(String arg0) { }
    public void setWhereExpression(String arg0) { }
}
