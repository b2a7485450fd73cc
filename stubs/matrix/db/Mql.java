/*
 * Stand-in for the database kernel's MQL interpreter: the command forms the project runs
 * and the ones a caller needs to put data in (add/modify/delete/print of objects,
 * connections and paths). "$n" tokens are replaced by the n-th argument, token by token;
 * keywords are recognised only where the command text itself wrote them.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import matrix.db.Store.Node;
import matrix.util.MatrixException;

final class Mql {

    /** A token and whether it was written in the command (not substituted from an argument). */
    private record Tok(String text, boolean literal) {
    }

    private final Context context;
    private final List<Tok> tokens = new ArrayList<>();
    private final String command;
    private int pos;

    private Mql(Context context, String command, String[] args) throws MatrixException {
        this.context = context;
        this.command = command;
        for (String t : command.trim().split("\\s+")) {
            if (t.matches("\\$\\d+")) {
                int n = Integer.parseInt(t.substring(1));
                if (args == null || n < 1 || n > args.length) throw new MatrixException("No value for " + t + " in '" + command + "'");
                tokens.add(new Tok(args[n - 1] == null ? "" : args[n - 1], false));
            } else if (!t.isEmpty()) {
                tokens.add(new Tok(t, true));
            }
        }
    }

    /** Runs one command; its output has no trailing newline and is "" when there is nothing to print. */
    static String exec(Context context, String command, String... args) throws MatrixException {
        if (context == null) throw new MatrixException("No context");
        return new Mql(context, command, args).run();
    }

    private boolean more() {
        return pos < tokens.size();
    }

    private String next() throws MatrixException {
        if (!more()) throw new MatrixException("Incomplete command '" + command + "'");
        return tokens.get(pos++).text;
    }

    /** Whether the next token is this keyword written in the command; consumes it if so. */
    private boolean keyword(String word) {
        if (more() && tokens.get(pos).literal && tokens.get(pos).text.equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) throws MatrixException {
        String t = next();
        if (!t.equalsIgnoreCase(word)) throw new MatrixException("Expected '" + word + "' but found '" + t + "' in '" + command + "'");
    }

    private void end() throws MatrixException {
        if (more()) throw new MatrixException("Unexpected '" + tokens.get(pos).text + "' in '" + command + "'");
    }

    private String run() throws MatrixException {
        Store store = Store.get();
        String verb = next().toLowerCase();
        // Only the verbs temp, print, add, mod/modify, delete and list are handled here, and any
        // other verb throws "Unknown command" in this stub, whereas the real MQL interpreter also
        // accepts many other commands, such as expand.
        switch (verb) {
            case "temp" -> {
                expect("query");
                expect("bus");
                return query(next(), next(), next());
            }
            case "print" -> {
                String what = next().toLowerCase();
                String id = next();
                if (List.of("policy", "person", "type", "relationship", "interface").contains(what)) return printAdmin(what, id);
                Node n = node(what, id);
                return selectOutput(n, false);
            }
            case "add" -> {
                return add(next().toLowerCase());
            }
            case "mod", "modify" -> {
                String what = next().toLowerCase();
                modify(node(what, next()));
                return "";
            }
            case "delete" -> {
                String what = next().toLowerCase();
                Node n = node(what, next());
                end();
                store.delete(n);
                return "";
            }
            case "list" -> {
                String what = next().toLowerCase();
                String pattern = more() ? next() : "*";
                end();
                return String.join("\n", store.list(what, pattern));
            }
            default -> throw new MatrixException("Unknown command '" + command + "'");
        }
    }

    /** The node of an id, checking it is of the named kind (bus, connection, path). */
    private Node node(String what, String id) throws MatrixException {
        Node n = Store.get().require(id);
        boolean ok = switch (what) {
            case "bus", "businessobject" -> n.isBus();
            case "connection" -> n.isConnection();
            case "path" -> n.isPath();
            default -> throw new MatrixException("Unknown kind '" + what + "' in '" + command + "'");
        };
        if (!ok) throw new MatrixException("'" + id + "' is not a " + what);
        return n;
    }

    /** Reads "select S... [dump D]" if present and renders the values of the node. */
    private String selectOutput(Node n, boolean optional) throws MatrixException {
        if (!keyword("select")) {
            end();
            return optional ? "" : n.type + " " + n.name + " " + n.revision;
        }
        List<String> selects = new ArrayList<>();
        String dump = selectsAndDump(selects, null);
        end();
        return render(n, selects, dump, null);
    }

    /** Reads "S... [dump D]" (after "select") into selects; gives D ("," when D is missing), or noDump without dump. */
    private String selectsAndDump(List<String> selects, String noDump) throws MatrixException {
        while (more()) {
            if (keyword("dump")) return more() ? next() : ",";
            selects.add(next());
        }
        return noDump;
    }

    /** Values of the selects joined by the dump separator (a select with no value gives an empty field). */
    private static String render(Node n, List<String> selects, String dump, List<String> prefix) throws MatrixException {
        List<String> fields = prefix == null ? new ArrayList<>() : new ArrayList<>(prefix);
        List<String> lines = new ArrayList<>();
        for (String select : selects) {
            List<String> values = Selects.eval(n, select);
            if (values.isEmpty()) values = List.of("");
            fields.addAll(values);
            for (String v : values) lines.add("    " + select + " = " + v);
        }
        return dump != null ? String.join(dump, fields) : String.join("\n", lines);
    }

    private String query(String type, String namePattern, String revisionPattern) throws MatrixException {
        String where = null;
        if (keyword("where")) where = next();
        List<String> selects = new ArrayList<>();
        String dump = null;
        if (keyword("select")) {
            dump = selectsAndDump(selects, null);
        } else if (keyword("dump")) {
            dump = more() ? next() : ",";
        }
        end();
        List<String> lines = new ArrayList<>();
        for (Node n : Store.get().nodes()) {
            if (n.isBus() && Store.get().isKindOf(n.type, type) && Store.glob(namePattern, n.name)
                && Store.glob(revisionPattern, n.revision) && Selects.matches(n, where)) {
                List<String> prefix = List.of(n.type, n.name, n.revision);
                lines.add(dump != null ? render(n, selects, dump, prefix)
                    : String.join(" ", prefix) + (selects.isEmpty() ? "" : "\n" + render(n, selects, null, null)));
            }
        }
        return String.join("\n", lines);
    }

    /**
     * print policy|person|type|relationship|interface NAME [select S... [dump D]]: the values of admin selects ("print type"
     * also takes a relationship name, and prints "" for a name that is neither).
     */
    private String printAdmin(String what, String name) throws MatrixException {
        Store store = Store.get();
        boolean known = store.list(what, "*").contains(name) || what.equals("type") && store.isRelationship(name);
        List<String> selects = new ArrayList<>();
        String dump = "\n";
        if (keyword("select")) {
            dump = selectsAndDump(selects, "\n");
        }
        end();
        if (!known) {
            // print type of a name that is neither a type nor a relationship: nothing
            if (what.equals("type")) return "";
            throw new MatrixException("No " + what + " '" + name + "'");
        }
        if (selects.isEmpty()) selects.add("name");
        List<String> fields = new ArrayList<>();
        for (String select : selects) {
            List<String> values = store.adminSelect(what, name, select);
            if (values == null) throw new MatrixException("Unsupported select '" + select + "' on " + what);
            fields.addAll(values.isEmpty() ? List.of("") : values);
        }
        return String.join(dump, fields);
    }

    private String add(String what) throws MatrixException {
        Store store = Store.get();
        String name = next();
        switch (what) {
            case "bus", "businessobject" -> {
                String name2 = next();
                String revision = next();
                String policy = null;
                String owner = context.getUser();
                List<String> interfaces = new ArrayList<>();
                Map<String, String> attributes = new LinkedHashMap<>();
                while (more() && !(tokens.get(pos).literal && tokens.get(pos).text.equalsIgnoreCase("select"))) {
                    if (keyword("policy")) policy = next();
                    else if (keyword("owner")) owner = next();
                    else if (keyword("vault")) next();
                    else if (keyword("interface")) interfaces.add(next());
                    else attributes.put(next(), next());
                }
                Node n = store.createObject(name, name2, revision, policy, owner);
                return fill(n, interfaces, attributes);
            }
            case "connection" -> {
                String owner = context.getUser();
                Node from = null;
                Node to = null;
                List<String> interfaces = new ArrayList<>();
                Map<String, String> attributes = new LinkedHashMap<>();
                while (more() && !(tokens.get(pos).literal && tokens.get(pos).text.equalsIgnoreCase("select"))) {
                    if (keyword("owner")) owner = next();
                    else if (keyword("from")) from = node("bus", next());
                    else if (keyword("fromrel")) from = node("connection", next());
                    else if (keyword("to")) to = node("bus", next());
                    else if (keyword("torel")) to = node("connection", next());
                    else if (keyword("interface")) interfaces.add(next());
                    else attributes.put(next(), next());
                }
                if (from == null || to == null) throw new MatrixException("A connection needs 'from'/'fromrel' and 'to'/'torel': '" + command + "'");
                Node c = store.createConnection(name, from, to, owner);
                return fill(c, interfaces, attributes);
            }
            case "path" -> {
                Node owner = null;
                List<Node> elements = new ArrayList<>();
                Map<String, String> attributes = new LinkedHashMap<>();
                while (more() && !(tokens.get(pos).literal && tokens.get(pos).text.equalsIgnoreCase("select"))) {
                    if (keyword("owner")) owner = store.require(next());
                    else if (keyword("element")) elements.add(store.require(next()));
                    else attributes.put(next(), next());
                }
                Node p = store.createPath(name, owner, elements);
                return fill(p, List.of(), attributes);
            }
            default -> throw new MatrixException("Unknown command '" + command + "'");
        }
    }

    /** Adds the interfaces and attributes of a new node, then prints its selects if asked. */
    private String fill(Node n, List<String> interfaces, Map<String, String> attributes) throws MatrixException {
        Store store = Store.get();
        try {
            for (String itf : interfaces) store.addInterface(n, itf);
            for (Map.Entry<String, String> a : attributes.entrySet()) store.setAttribute(n, a.getKey(), a.getValue());
        } catch (MatrixException e) {
            store.delete(n);
            throw e;
        }
        return selectOutput(n, true);
    }

    private void modify(Node n) throws MatrixException {
        Store store = Store.get();
        if (!more()) throw new MatrixException("Nothing to modify: '" + command + "'");
        while (more()) {
            if (keyword("add")) {
                expect("interface");
                store.addInterface(n, next());
            } else if (keyword("remove")) {
                expect("interface");
                store.removeInterface(n, next());
            } else if (n.isBus() && keyword("policy")) {
                String policy = next();
                List<String> states = store.policyStates(policy);
                if (states == null) throw new MatrixException("Policy '" + policy + "' does not exist");
                n.policy = policy;
                if (!states.contains(n.current)) n.current = states.get(0);
            } else if (n.isBus() && keyword("name")) {
                n.name = next();
            } else if (n.isBus() && keyword("revision")) {
                n.revision = next();
            } else if (n.isBus() && keyword("current")) {
                String state = next();
                List<String> states = store.policyStates(n.policy);
                if (states == null || !states.contains(state)) throw new MatrixException("No state '" + state + "' in policy '" + n.policy + "'");
                n.current = state;
            } else if (keyword("owner")) {
                n.owner = next();
            } else {
                store.setAttribute(n, next(), next());
            }
        }
    }
}
