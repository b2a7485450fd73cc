package matrix.db;

public class MQLCommand {
    public static String exec(Context arg0, String arg1, String[] arg2) { throw new UnsupportedOperationException(); }
}
