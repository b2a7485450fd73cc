/*
 * Stand-in for the database kernel's matrix.db.Context: a session on the in-memory store (Store) with
 * its user (and a stack of pushed users), role, vault, locale, custom data, RPE values, transaction
 * parameters and a transaction that rolls the store back on abort.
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
    private final String role;
    private String vault = "vplm";
    private Locale locale = Locale.ENGLISH;
    private final Map<String, String> customData = new HashMap<>();
    private final Map<String, String> rpeValues = new HashMap<>();
    private final TransactionParams transactionParams = new TransactionParams();
    private Store.Snapshot transaction;
    private int transactionDepth;

    /** A session of the user with the given role; the person is registered in the kernel with that role. */
    public Context(String user, String role) {
        this.role = role == null ? "" : role;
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

    /** The role of the session. */
    public String getRole() {
        return role;
    }

    /** Every role the kernel assigns to the current user. */
    public List<String> getRoles() {
        return Store.get().roles(getUser());
    }

    public String getVault() {
        return vault;
    }

    public void setVault(String vault) {
        this.vault = vault;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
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

    /** Starts a transaction (nested starts join the outer one). */
    public void start(boolean update) {
        if (transactionDepth++ == 0) transaction = Store.get().snapshot();
    }

    public void commit() throws MatrixException {
        if (transactionDepth == 0) throw new MatrixException("No transaction to commit");
        if (--transactionDepth == 0) end();
    }

    /** Aborts the transaction: the store gets back what it held when the transaction started. */
    public void abort() throws MatrixException {
        if (transactionDepth == 0) throw new MatrixException("No transaction to abort");
        Store.get().restore(transaction);
        transactionDepth = 0;
        end();
    }

    public boolean isTransactionActive() {
        return transactionDepth > 0;
    }

    private void end() {
        transaction = null;
        transactionParams.clear();
    }
}
