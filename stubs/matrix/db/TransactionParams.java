package matrix.db;

public class TransactionParams {
    public void setData(Context arg0, String arg1, String arg2) { }
    public void removeKey(Context arg0, String arg1) { }
}
