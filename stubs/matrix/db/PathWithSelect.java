package matrix.db;

public class PathWithSelect {
    public String getSelectData(String arg0) { throw new UnsupportedOperationException(); }
}
