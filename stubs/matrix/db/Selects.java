/*
 * Stand-in for the database kernel's select and where evaluators, over the in-memory store.
 * A select is read left to right over a list of nodes: each navigation step maps every node to its
 * neighbours in order, the last step maps every node to exactly one value.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Store.Node;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Evaluates select and where expressions against nodes of the in-memory Store, not against a
 * database. Only the basics in BASICS, attribute[...], interface[...], type.kindof[...] and a few
 * navigation names (from, to, fromrel, torel, frommid, tomid, paths, path, element, owner) are
 * known. Any other step name, such as description, originated or modified, ends in navigate's
 * default branch and throws "Unsupported select", where a full kernel would give a value. Where
 * clauses accept only the operators the lexer and Where parser know, and an unknown operator word
 * throws.
 */
final class Selects {

    private static final Set<String> BASICS = Set.of("id", "physicalid", "logicalid", "type", "name", "revision",
        "current", "policy", "owner", "vault", "exists");

    private Selects() {
    }

    /** The values of every select on a node; a missing node (unknown id) gives empty values. */
    static Map<String, StringList> row(Node node, List<String> selects) throws MatrixException {
        Map<String, StringList> row = new LinkedHashMap<>();
        for (String select : selects) {
            row.put(select, node == null ? new StringList() : StringList.asList(eval(node, select)));
        }
        return row;
    }

    /** The first value of a select of a row, "" if none, null if not selected. */
    static String first(Map<String, StringList> row, String select) {
        StringList values = row.get(select);
        return values == null ? null : values.isEmpty() ? "" : values.get(0);
    }

    /** All values of a select of a row (a copy), null if not selected. */
    static StringList all(Map<String, StringList> row, String select) {
        StringList values = row.get(select);
        return values == null ? null : StringList.asList(values);
    }

    /** The values of one select on a node. */
    static List<String> eval(Node start, String select) throws MatrixException {
        Store store = Store.get();
        List<String> steps = split(select.trim());
        List<Node> current = new ArrayList<>(List.of(start));
        for (int i = 0; i < steps.size(); i++) {
            String step = steps.get(i);
            String name = step.contains("[") ? step.substring(0, step.indexOf('[')) : step;
            String arg = step.contains("[") && step.endsWith("]") ? step.substring(step.indexOf('[') + 1, step.length() - 1) : null;
            boolean last = i == steps.size() - 1;
            List<String> values = new ArrayList<>();
            if (name.equals("attribute") && arg != null && (last || (i == steps.size() - 2 && steps.get(i + 1).equals("value")))) {
                for (Node n : current) values.add(store.attribute(n, arg));
                return values;
            }
            if (name.equals("interface") && arg != null && last) {
                for (Node n : current) values.add(bool(n.interfaces.contains(arg)));
                return values;
            }
            if (name.equals("type") && i == steps.size() - 2 && steps.get(i + 1).startsWith("kindof[")) {
                String kind = steps.get(i + 1).substring(7, steps.get(i + 1).length() - 1);
                for (Node n : current) values.add(bool(store.isKindOf(n.type, kind)));
                return values;
            }
            if (last && arg == null && BASICS.contains(name) && !(name.equals("owner") && !current.isEmpty() && current.get(0).isPath())) {
                for (Node n : current) values.add(basic(n, name));
                return values;
            }
            List<Node> next = new ArrayList<>();
            for (Node n : current) {
                List<Node> reached = navigate(n, name, arg, select);
                if (last && arg != null && (name.equals("from") || name.equals("to"))) values.add(bool(!reached.isEmpty()));
                next.addAll(reached);
            }
            if (last && arg != null && (name.equals("from") || name.equals("to"))) return values;
            if (last) {
                // A trailing navigation step yields "id,type,physicalid" strings built here,
                // rather than whatever a real kernel would print for a bare navigation select.
                for (Node n : next) values.add(n.id + "," + n.type + "," + n.pid);
                return values;
            }
            current = next;
        }
        return new ArrayList<>();
    }

    private static String bool(boolean b) {
        return b ? "TRUE" : "FALSE";
    }

    private static String basic(Node n, String name) {
        return switch (name) {
            case "id" -> n.id;
            case "physicalid" -> n.pid;
            case "logicalid" -> n.lid;
            case "type" -> n.type;
            case "name" -> n.isBus() ? n.name : n.type;
            case "revision" -> n.revision;
            case "current" -> n.current;
            case "policy" -> n.policy;
            case "owner" -> n.owner;
            case "vault" -> n.vault;
            default -> "TRUE";
        };
    }

    /** The nodes one navigation step reaches from a node. */
    private static List<Node> navigate(Node n, String name, String arg, String select) throws MatrixException {
        Store store = Store.get();
        String kind = arg;
        String where = null;
        if (arg != null && arg.contains("|")) {
            kind = arg.substring(0, arg.indexOf('|'));
            where = arg.substring(arg.indexOf('|') + 1);
        }
        List<Node> reached = new ArrayList<>();
        switch (name) {
            case "from", "to" -> {
                if (n.isConnection()) {
                    Node end = name.equals("from") ? n.from : n.to;
                    if (end.isBus() && (kind == null || store.isKindOf(end.type, kind))) reached.add(end);
                } else if (n.isBus()) {
                    reached.addAll(name.equals("from") ? store.connectionsFrom(n) : store.connectionsTo(n));
                }
            }
            case "fromrel", "torel" -> {
                Node end = n.isConnection() ? (name.equals("fromrel") ? n.from : n.to) : null;
                if (end != null && end.isConnection() && (kind == null || store.isKindOf(end.type, kind))) reached.add(end);
            }
            case "frommid", "tomid" -> {
                if (n.isConnection()) reached.addAll(name.equals("frommid") ? store.connectionsFrom(n) : store.connectionsTo(n));
            }
            case "paths" -> {
                for (Node p : store.pathsOwnedBy(n)) if (kind == null || kind.equals("*") || p.type.equals(kind)) reached.add(p);
                return reached;
            }
            case "path" -> {
                if (n.isPath()) reached.add(n);
                return reached;
            }
            case "element" -> {
                int index = parseIndex(arg, select);
                if (n.isPath() && index < n.elements.size()) reached.add(n.elements.get(index));
                return reached;
            }
            case "owner" -> {
                if (n.isPath()) reached.add(n.pathOwner);
                return reached;
            }
            default -> throw new MatrixException("Unsupported select '" + select + "'");
        }
        if (!name.equals("from") && !name.equals("to") || n.isBus()) {
            // connections of an object, or mid connections: filter on their type and the where clause
            List<Node> kept = new ArrayList<>();
            for (Node c : reached) {
                if ((kind == null || !c.isConnection() || store.isKindOf(c.type, kind)) && (where == null || matches(c, where))) kept.add(c);
            }
            return kept;
        }
        return reached;
    }

    private static int parseIndex(String arg, String select) throws MatrixException {
        try {
            return Integer.parseInt(arg.trim());
        } catch (RuntimeException e) {
            throw new MatrixException("Bad element index in select '" + select + "'");
        }
    }

    /** Splits a select on the dots outside brackets. */
    static List<String> split(String select) {
        List<String> steps = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < select.length(); i++) {
            char ch = select.charAt(i);
            if (ch == '[') depth++;
            else if (ch == ']') depth--;
            else if (ch == '.' && depth == 0) {
                steps.add(select.substring(start, i));
                start = i + 1;
            }
        }
        steps.add(select.substring(start));
        return steps;
    }

    // ------------------------------------------------------------------ where clauses

    /** Whether the node satisfies the where clause (==, !=, ~=, matchlist, match, &&, ||, !, parentheses). */
    static boolean matches(Node node, String where) throws MatrixException {
        if (where == null || where.isBlank()) return true;
        Where parser = new Where(lex(where), node, where);
        boolean result = parser.or();
        if (parser.pos < parser.tokens.size()) throw new MatrixException("Bad where clause '" + where + "'");
        return result;
    }

    private static final List<String> OPERATORS = List.of("&&", "||", "==", "!=", "~=", "<=", ">=", "(", ")", "!", "<", ">");

    /** Tokens of a where clause; quoted values keep their quote as first character. */
    private static List<String> lex(String where) throws MatrixException {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < where.length()) {
            char ch = where.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
                continue;
            }
            if (ch == '\'' || ch == '"') {
                int end = where.indexOf(ch, i + 1);
                if (end < 0) throw new MatrixException("Unclosed quote in where clause '" + where + "'");
                tokens.add("'" + where.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            String op = null;
            for (String o : OPERATORS) if (where.startsWith(o, i)) { op = o; break; }
            if (op != null) {
                tokens.add(op);
                i += op.length();
                continue;
            }
            int depth = 0;
            int start = i;
            while (i < where.length()) {
                char c = where.charAt(i);
                if (c == '[') depth++;
                else if (c == ']') depth--;
                else if (depth == 0 && (Character.isWhitespace(c) || "()&|=!~<>".indexOf(c) >= 0)) break;
                i++;
            }
            tokens.add(where.substring(start, i));
        }
        return tokens;
    }

    private static final class Where {
        final List<String> tokens;
        final Node node;
        final String text;
        int pos;

        Where(List<String> tokens, Node node, String text) {
            this.tokens = tokens;
            this.node = node;
            this.text = text;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private String next() throws MatrixException {
            if (pos >= tokens.size()) throw new MatrixException("Bad where clause '" + text + "'");
            return tokens.get(pos++);
        }

        private String value() throws MatrixException {
            String v = next();
            return v.startsWith("'") ? v.substring(1) : v;
        }

        boolean or() throws MatrixException {
            boolean result = and();
            while ("||".equals(peek()) || "or".equalsIgnoreCase(peek())) {
                pos++;
                result |= and();
            }
            return result;
        }

        boolean and() throws MatrixException {
            boolean result = unary();
            while ("&&".equals(peek()) || "and".equalsIgnoreCase(peek())) {
                pos++;
                result &= unary();
            }
            return result;
        }

        boolean unary() throws MatrixException {
            String t = next();
            if (t.equals("!") || t.equalsIgnoreCase("not")) return !unary();
            if (t.equals("(")) {
                boolean result = or();
                if (!")".equals(next())) throw new MatrixException("Missing ')' in where clause '" + text + "'");
                return result;
            }
            List<String> values = t.startsWith("'") ? List.of(t.substring(1)) : eval(node, t);
            String op = peek();
            if (op == null || op.equals(")") || op.equals("&&") || op.equals("||")) {
                return values.stream().anyMatch(v -> v.equalsIgnoreCase("TRUE"));
            }
            pos++;
            List<String> candidates = values.isEmpty() ? List.of("") : values;
            switch (op.toLowerCase()) {
                case "==", "!=" -> {
                    String v = value();
                    boolean eq = candidates.contains(v);
                    return op.equals("==") == eq;
                }
                case "~=", "match" -> {
                    String v = value();
                    return candidates.stream().anyMatch(c -> Store.glob(v, c));
                }
                case "matchlist" -> {
                    String list = value();
                    String separator = value();
                    List<String> items = Arrays.asList(list.split(java.util.regex.Pattern.quote(separator.isEmpty() ? "," : separator), -1));
                    return candidates.stream().anyMatch(items::contains);
                }
                case "<", ">", "<=", ">=" -> {
                    double v = Double.parseDouble(value());
                    for (String c : candidates) {
                        try {
                            double d = Double.parseDouble(c);
                            if (op.equals("<") ? d < v : op.equals(">") ? d > v : op.equals("<=") ? d <= v : d >= v) return true;
                        } catch (NumberFormatException e) {
                            // not a number: no match
                        }
                    }
                    return false;
                }
                default -> throw new MatrixException("Unknown operator '" + op + "' in where clause '" + text + "'");
            }
        }
    }
}
