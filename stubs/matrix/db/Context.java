/*
 * Stand-in for the database kernel's matrix.db.Context: a session on the in-memory store (Store) with
 * its user (and a stack of pushed users), locale, custom data, RPE values and transaction parameters.
 */
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import matrix.util.MatrixException;

public class Context {
    private final Deque<String> users = new ArrayDeque<>();
    private final Locale locale = Locale.ENGLISH;
    private final Map<String, String> customData = new HashMap<>();
    private final Map<String, String> rpeValues = new HashMap<>();
    private final TransactionParams transactionParams = new TransactionParams();

    /** A session of the user with the given role; the person is registered in the kernel with that role. */
    public Context(String user, String role) {
        users.push(user);
        Store.get().addPerson(user, role == null || role.isEmpty() ? List.of() : List.of(role));
    }

    /** The current user: the last one pushed, else the session's user. */
    public String getUser() {
        return users.peek();
    }

    /** The user the session was opened for, whoever is pushed on it. */
    public String getSessionUser() {
        return users.peekLast();
    }

    /** Every role the kernel assigns to the current user. */
    public List<String> getRoles() {
        return Store.get().roles(getUser());
    }

    public Locale getLocale() {
        return locale;
    }

    public String getCustomData(String key) {
        return customData.get(key);
    }

    public void setCustomData(String key, String value) {
        customData.put(key, value);
    }

    public void removeCustomData(String key) {
        customData.remove(key);
    }

    /** RPE values (set through PropertyUtil.setRPEValue). */
    public String getRPEValue(String key) {
        return rpeValues.get(key);
    }

    public void setRPEValue(String key, String value) {
        rpeValues.put(key, value);
    }

    public TransactionParams getTransactionParams() {
        return transactionParams;
    }

    /** Runs the following work as another user until popUser (ContextUtil.pushContext). */
    public void pushUser(String user) {
        users.push(user);
    }

    public void popUser() throws MatrixException {
        if (users.size() <= 1) throw new MatrixException("No pushed user to pop");
        users.pop();
    }
}
