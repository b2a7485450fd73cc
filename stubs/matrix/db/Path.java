package matrix.db;

import matrix.util.StringList;

public class Path {
    public static PathWithSelectList getSelectPathData(Context arg0, String[] arg1, StringList arg2) { throw new UnsupportedOperationException(); }
}
