package matrix.db;

import java.util.Locale;

public class Context {
    public String getUser() { throw new UnsupportedOperationException(); }
    public String getCustomData(String arg0) { throw new UnsupportedOperationException(); }
    public Locale getLocale() { throw new UnsupportedOperationException(); }
    public TransactionParams getTransactionParams() { throw new UnsupportedOperationException(); }
}
