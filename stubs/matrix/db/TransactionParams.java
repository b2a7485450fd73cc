/* Stand-in for the database kernel's transaction parameters: key/value pairs kept with the session. */
package matrix.db;

import java.util.HashMap;
import java.util.Map;

public class TransactionParams {
    private final Map<String, String> data = new HashMap<>();

    public void setData(Context context, String key, String value) {
        data.put(key, value);
    }

    public String getData(Context context, String key) {
        return data.get(key);
    }

    public void removeKey(Context context, String key) {
        data.remove(key);
    }
}
