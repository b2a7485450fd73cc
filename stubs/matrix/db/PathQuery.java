package matrix.db;

import java.util.ArrayList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class PathQuery {
    public static final int ENDS_WITH_ANY = 1;
    public PathQuery() { }
    public PathQueryIterator getIterator(Context arg0, StringList arg1, short arg2, Object arg3, boolean arg4) throws MatrixException { throw new UnsupportedOperationException(); }
    public void setCriterion(int arg0, java.util.List<String> arg1) { }
    public void setPathType(String arg0) { }
    public void setVaultPattern(String arg0) { }
}
