/*
 * Stand-in for the database kernel's storage: one in-memory store per JVM holding the objects,
 * connections and paths, the schema (types, relationships, interfaces, attributes, policies) and
 * the persons with their roles. Every kernel stand-in (matrix.db, the domain framework, the
 * platform services) reads and writes it.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import matrix.util.MatrixException;

/**
 * Keeps every object, connection, path, schema item and person in one static instance per JVM.
 * Nothing is written anywhere, so all data is lost when the JVM exits, and there are no
 * transactions: each call changes the maps at once and nothing is rolled back when a later step
 * fails. The schema is fixed in installSchema, apart from the interfaces and persons added later
 * through addInterface and addPerson.
 */
public final class Store {

    /** What a node is. */
    public enum Kind { BUS, CONNECTION, PATH }

    /** An object, a connection or a path. */
    public static final class Node {
        public final Kind kind;
        public final String pid;
        public final String id;
        public String lid;
        public String type;
        public String name = "";
        public String revision = "";
        public String policy = "";
        public String current = "";
        public String owner = "";
        public String vault = "";
        /** Ends of a connection (objects or connections); owner and elements of a path. */
        public Node from, to, pathOwner;
        public List<Node> elements = new ArrayList<>();
        public Map<String, String> attributes = new LinkedHashMap<>();
        public Set<String> interfaces = new LinkedHashSet<>();

        Node(Kind kind, String pid, String id) {
            this.kind = kind;
            this.pid = pid;
            this.id = id;
        }

        public boolean isBus() { return kind == Kind.BUS; }
        public boolean isConnection() { return kind == Kind.CONNECTION; }
        public boolean isPath() { return kind == Kind.PATH; }
    }

    private static final Store STORE = new Store();

    /** Nodes by physicalid, in creation order; every node also by its dotted id. */
    private final LinkedHashMap<String, Node> nodes = new LinkedHashMap<>();
    private final HashMap<String, Node> byId = new HashMap<>();
    /**
     * The fixed seed makes the physicalids, logicalids and dotted ids repeat identically on every
     * run that creates nodes in the same order, unlike ids issued by a live database.
     */
    private final Random random = new Random(0x6b65726eL);
    private long counter = 1000;

    /** Schema: the parent of each type, relationship and path type (null for a root). */
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, String> relationships = new HashMap<>();
    private final Set<String> pathTypes = new LinkedHashSet<>();
    private final Map<String, List<String>> interfaceAttributes = new LinkedHashMap<>();
    private final Set<String> booleanAttributes = new LinkedHashSet<>();
    private final Map<String, List<String>> policies = new LinkedHashMap<>();
    private final Map<String, String> defaultPolicies = new HashMap<>();
    private final Map<String, Set<String>> persons = new LinkedHashMap<>();

    public static Store get() {
        return STORE;
    }

    private Store() {
        installSchema();
    }

    /** The schema of the installed database this stand-in plays. */
    private void installSchema() {
        String[][] typeTree = {
            {"PLMEntity", null}, {"PLMCoreReference", "PLMEntity"}, {"PLMReference", "PLMCoreReference"},
            {"VPMReference", "PLMReference"}, {"Part", null},
            {"VPMCfgContext", "PLMEntity"}, {"VPMCfgEffectivity", "PLMEntity"},
            {"Model", null}, {"Products", null}, {"Hardware Product", "Products"},
            {"Configuration Feature", null}, {"Configuration Option", null},
            {"Manufacturing Plan", null}, {"Milestone", null}, {"Milestone Holder", null},
            {"Change", null}, {"Change Action", "Change"}, {"Change Order", "Change"},
            {"Chapter", null}, {"Requirement", null}, {"Requirement Group", null}, {"Requirement Specification", null},
            {"xRevision Graph Master", null}, {"xRevision", null}, {"Product Configuration", null},
            {"Configuration Revision", null}, {"Authoring Context", null},
        };
        for (String[] t : typeTree) types.put(t[0], t[1]);
        String[][] relTree = {
            {"PLMInstance", null}, {"VPMInstance", "PLMInstance"}, {"EBOM", null},
            {"VPLMrel/PLMConnection/V_Owner", null}, {"Configuration Context", null},
            {"Main Product", null}, {"Products", null}, {"Configuration Features", null}, {"Configuration Options", null},
            {"Series Master", null}, {"Managed Series", null},
            {"xRevisionContext", null}, {"xRevisionToMaster", null}, {"xRevisionAllocation", null}, {"xRevisionComputedAllocation", null},
            {"EffectivityUsage", null}, {"NamedEffectivityUsage", null}, {"EffectivityContext", null},
            {"UnifiedEffectivityInfo", null}, {"Product Configuration", null}, {"Change Affected Item", null},
            {"Configuration Revision Change", null}, {"Configuration Revision Instance", null},
        };
        for (String[] r : relTree) relationships.put(r[0], r[1]);
        pathTypes.addAll(List.of("SemanticRelation", "Configuration Context"));
        addInterface("XCADExtension", List.of());
        addInterface("ConfiguredReference", List.of("ConfiguredReference.V_RefEffectivityKind"));
        addInterface("ConfigStaticMapping", List.of("ConfigStaticMapping.ProductConfiguration"));
        addInterface("EffectivityFramework", List.of("EffectivityFramework.CompiledForm", "EffectivityFramework.Expression",
            "EffectivityFramework.ExpressionBinary", "EffectivityFramework.OrderedCriteria", "EffectivityFramework.OrderedCriteriaDictionary",
            "EffectivityFramework.OrderedImpactingCriteria", "EffectivityFramework.VariableIndexes", "EffectivityFramework.Types",
            "EffectivityProposedExpression"));
        addInterface("UnifiedEffectivity", List.of("UnifiedEffectivity.EffCompiledForm", "UnifiedEffectivity.EffImpactingCriteria",
            "UnifiedEffectivity.EffectivityFamilyIdentifier", "UnifiedEffectivity.EffectivityDerivedFrom"));
        addInterface("UnifiedEvolutionEffectivity", List.of("UnifiedEvolutionEffectivity.EvolutionContextPID",
            "UnifiedEvolutionEffectivity.EvolutionExprBinary", "UnifiedEvolutionEffectivity.EvolutionOrderedCriteria"));
        addInterface("UnifiedVariantEffectivity", List.of("UnifiedVariantEffectivity.ModelPID",
            "UnifiedVariantEffectivity.VariantExprBinary", "UnifiedVariantEffectivity.VariantOrderedCriteria"));
        addInterface("CfgPreComputedInformation", List.of("CfgPreComputedInformation.Frozen Model Version FCB",
            "CfgPreComputedInformation.Frozen Manufacturing Plan FCB", "CfgPreComputedInformation.Frozen Unit FCB",
            "CfgPreComputedInformation.Frozen xRevision FCB"));
        booleanAttributes.addAll(List.of("PLMInstance.V_hasConfigEffectivity", "PLMInstance.V_hasConfigStaticMapping",
            "PLMReference.V_hasConfigContext"));
        List<String> plmStates = List.of("IN_WORK", "FROZEN", "RELEASED", "OBSOLETE");
        List<String> productStates = List.of("Preliminary", "Review", "Release", "Obsolete");
        policies.put("VPLM_SMB_Definition", plmStates);
        policies.put("VPLM_SMB_Definition_MajorRev", plmStates);
        policies.put("EffectivityBasedItem_Definition", plmStates);
        policies.put("VPLM_SMB", plmStates);
        policies.put("Product", productStates);
        policies.put("Model", List.of("Active", "Inactive"));
        policies.put("Configuration Feature", productStates);
        policies.put("Configuration Option", productStates);
        policies.put("Manufacturing Plan", productStates);
        policies.put("Milestone", productStates);
        policies.put("Change Action", List.of("Draft", "Prepare", "In Work", "In Approval", "Approved", "Complete", "Cancelled"));
        policies.put("Part", List.of("In Work", "Frozen", "Release", "Obsolete"));
        policies.put("Configuration Revision", List.of("In Work", "Frozen"));
        defaultPolicies.put("PLMEntity", "VPLM_SMB_Definition");
        defaultPolicies.put("Products", "Product");
        defaultPolicies.put("Model", "Model");
        defaultPolicies.put("Configuration Feature", "Configuration Feature");
        defaultPolicies.put("Configuration Option", "Configuration Option");
        defaultPolicies.put("Manufacturing Plan", "Manufacturing Plan");
        defaultPolicies.put("Milestone", "Milestone");
        defaultPolicies.put("Change", "Change Action");
        defaultPolicies.put("Part", "Part");
        defaultPolicies.put("Configuration Revision", "Configuration Revision");
        persons.put("User Agent", new LinkedHashSet<>());
    }

    // ------------------------------------------------------------------ schema

    public synchronized boolean isType(String name) { return types.containsKey(name); }
    public synchronized boolean isRelationship(String name) { return relationships.containsKey(name); }
    public synchronized boolean isInterface(String name) { return interfaceAttributes.containsKey(name); }
    public synchronized boolean isPathType(String name) { return pathTypes.contains(name); }
    public synchronized boolean isBooleanAttribute(String name) { return booleanAttributes.contains(name); }

    /** Whether the type (or relationship type) is the given one or derives from it; "*" matches all. */
    public synchronized boolean isKindOf(String type, String ancestor) {
        if ("*".equals(ancestor)) return type != null;
        for (Map<String, String> tree : List.of(types, relationships)) {
            for (String t = type; t != null && tree.containsKey(t); t = tree.get(t)) {
                if (t.equals(ancestor)) return true;
            }
        }
        return false;
    }

    public synchronized void addInterface(String name, List<String> attributes) {
        interfaceAttributes.computeIfAbsent(name, k -> new ArrayList<>()).addAll(attributes);
    }

    /**
     * Values of a select on a schema item: type/relationship "name", "derived", "kindof[T]"; interface "name",
     * "attribute", "type"; policy "name", "state"; person "name", "role"/"assignment". Null for another select.
     */
    public synchronized List<String> adminSelect(String what, String name, String select) {
        if (select.equals("name")) return new ArrayList<>(List.of(name));
        switch (what) {
            case "type", "relationship" -> {
                Map<String, String> tree = what.equals("type") && types.containsKey(name) ? types : relationships;
                if (select.equals("derived")) return tree.get(name) == null ? new ArrayList<>() : new ArrayList<>(List.of(tree.get(name)));
                if (select.startsWith("kindof[") && select.endsWith("]")) {
                    String ancestor = select.substring(7, select.length() - 1);
                    for (String t = name; t != null; t = tree.get(t)) if (t.equals(ancestor)) return new ArrayList<>(List.of("TRUE"));
                    return new ArrayList<>(List.of("FALSE"));
                }
            }
            case "interface" -> {
                if (select.equals("attribute")) return new ArrayList<>(interfaceAttributes.get(name));
                // ConfiguredReference is declared on Part; the other built-in interfaces name no types: they apply to any
                if (select.equals("type")) return new ArrayList<>(name.equals("ConfiguredReference") ? List.of("Part") : List.of());
            }
            case "policy" -> {
                if (select.equals("state")) return new ArrayList<>(policies.get(name));
            }
            case "person" -> {
                if (select.equals("role") || select.equals("assignment")) return roles(name);
            }
            default -> {
            }
        }
        return null;
    }

    /** States of a policy in order, or null if there is no such policy. */
    public synchronized List<String> policyStates(String policy) { return policies.get(policy); }

    /** Names of the schema items of a kind ("type", "relationship", "interface", "policy", "person") matching a glob. */
    public synchronized List<String> list(String what, String pattern) throws MatrixException {
        Collection<String> names = switch (what) {
            case "type" -> types.keySet();
            case "relationship" -> relationships.keySet();
            case "interface" -> interfaceAttributes.keySet();
            case "policy" -> policies.keySet();
            case "person" -> persons.keySet();
            default -> throw new MatrixException("Cannot list '" + what + "'");
        };
        List<String> result = new ArrayList<>();
        for (String n : names) if (glob(pattern, n)) result.add(n);
        result.sort(null);
        return result;
    }

    // ------------------------------------------------------------------ persons

    public synchronized void addPerson(String name, List<String> roles) {
        persons.computeIfAbsent(name, k -> new LinkedHashSet<>()).addAll(roles);
    }

    /** The roles assigned to a person (empty if the person is unknown). */
    public synchronized List<String> roles(String person) {
        Set<String> r = persons.get(person);
        return r == null ? new ArrayList<>() : new ArrayList<>(r);
    }

    // ------------------------------------------------------------------ nodes

    /** The node with this physicalid or id, or null. */
    public synchronized Node find(String idOrPid) {
        if (idOrPid == null) return null;
        Node n = nodes.get(idOrPid);
        return n != null ? n : byId.get(idOrPid);
    }

    public synchronized Node require(String idOrPid) throws MatrixException {
        Node n = find(idOrPid);
        if (n == null) throw new MatrixException("No object, connection or path with id '" + idOrPid + "'");
        return n;
    }

    /** All nodes in creation order (a copy). */
    public synchronized List<Node> nodes() {
        return new ArrayList<>(nodes.values());
    }

    public synchronized List<Node> connectionsFrom(Node n) {
        List<Node> r = new ArrayList<>();
        for (Node c : nodes.values()) if (c.isConnection() && c.from == n) r.add(c);
        return r;
    }

    public synchronized List<Node> connectionsTo(Node n) {
        List<Node> r = new ArrayList<>();
        for (Node c : nodes.values()) if (c.isConnection() && c.to == n) r.add(c);
        return r;
    }

    public synchronized List<Node> pathsOwnedBy(Node n) {
        List<Node> r = new ArrayList<>();
        for (Node p : nodes.values()) if (p.isPath() && p.pathOwner == n) r.add(p);
        return r;
    }

    private String newHex() {
        String hex;
        do {
            hex = String.format("%016X%016X", random.nextLong(), random.nextLong());
        } while (nodes.containsKey(hex));
        return hex;
    }

    private Node newNode(Kind kind, String type) {
        long n = ++counter;
        String id = (40000 + kind.ordinal()) + "." + (20000 + n / 10000) + "." + (n % 10000) + "." + (1000 + random.nextInt(9000));
        Node node = new Node(kind, newHex(), id);
        node.lid = newHex();
        node.type = type;
        nodes.put(node.pid, node);
        byId.put(node.id, node);
        return node;
    }

    /** A new business object; revisions of one type and name share a logicalid. */
    public synchronized Node createObject(String type, String name, String revision, String policy, String owner) throws MatrixException {
        if (!types.containsKey(type)) throw new MatrixException("Type '" + type + "' does not exist");
        for (Node o : nodes.values()) {
            if (o.isBus() && o.type.equals(type) && o.name.equals(name) && o.revision.equals(revision))
                throw new MatrixException("Business object '" + type + "' '" + name + "' '" + revision + "' already exists");
        }
        if (policy == null) {
            policy = "";
            for (String t = type; t != null && policy.isEmpty(); t = types.get(t)) policy = defaultPolicies.getOrDefault(t, "");
        } else if (!policies.containsKey(policy)) {
            throw new MatrixException("Policy '" + policy + "' does not exist");
        }
        Node o = newNode(Kind.BUS, type);
        o.name = name;
        o.revision = revision;
        o.policy = policy;
        o.current = policies.containsKey(policy) ? policies.get(policy).get(0) : "";
        o.owner = owner;
        // Every object and connection gets the vault "vplm" whatever is asked for, since the store
        // has only one vault.
        o.vault = "vplm";
        for (Node other : nodes.values()) {
            if (other != o && other.isBus() && other.type.equals(type) && other.name.equals(name)) {
                o.lid = other.lid;
                break;
            }
        }
        return o;
    }

    /** A new connection from an object or connection to an object or connection. */
    public synchronized Node createConnection(String type, Node from, Node to, String owner) throws MatrixException {
        if (!relationships.containsKey(type)) throw new MatrixException("Relationship '" + type + "' does not exist");
        if (from == null || to == null || from.isPath() || to.isPath()) throw new MatrixException("A connection needs two ends");
        Node c = newNode(Kind.CONNECTION, type);
        c.from = from;
        c.to = to;
        c.owner = owner;
        c.vault = "vplm";
        return c;
    }

    /** A new path of a path type, owned by an object or connection, through the given elements. */
    public synchronized Node createPath(String type, Node owner, List<Node> elements) throws MatrixException {
        if (!pathTypes.contains(type)) throw new MatrixException("Path type '" + type + "' does not exist");
        if (owner == null || owner.isPath()) throw new MatrixException("A path needs an owning object or connection");
        for (Node e : elements) if (e == null || e.isPath()) throw new MatrixException("A path element must be an object or a connection");
        Node p = newNode(Kind.PATH, type);
        p.pathOwner = owner;
        p.elements = new ArrayList<>(elements);
        p.owner = owner.owner;
        return p;
    }

    /** Deletes a node and what hangs on it: its connections, the paths it owns or is an element of. */
    public synchronized void delete(Node n) {
        // Deletion cascades immediately and recursively to connections, owned paths and paths that
        // list the node, with no trigger, access check or history record.
        if (nodes.remove(n.pid) == null) return;
        byId.remove(n.id);
        for (Node o : new ArrayList<>(nodes.values())) {
            if (o.from == n || o.to == n || o.pathOwner == n || o.elements.contains(n)) delete(o);
        }
    }

    // ------------------------------------------------------------------ attributes and interfaces

    /** The attribute value as read: "" when unset, booleans as TRUE/FALSE. */
    public synchronized String attribute(Node n, String name) {
        String v = n.attributes.get(name);
        if (booleanAttributes.contains(name)) {
            return v != null && (v.equalsIgnoreCase("true") || v.equals("1")) ? "TRUE" : "FALSE";
        }
        return v == null ? "" : v;
    }

    /** The interface that declares the attribute, or null. */
    private String interfaceOf(String attribute) {
        for (Map.Entry<String, List<String>> e : interfaceAttributes.entrySet()) {
            if (e.getValue().contains(attribute)) return e.getKey();
        }
        return null;
    }

    /** Sets an attribute; an attribute of an interface the node does not have is refused. */
    public synchronized void setAttribute(Node n, String name, String value) throws MatrixException {
        String itf = interfaceOf(name);
        if (itf != null && !n.interfaces.contains(itf)) {
            throw new MatrixException("Attribute '" + name + "' belongs to interface '" + itf + "', which is not on " + n.pid);
        }
        n.attributes.put(name, value == null ? "" : value);
    }

    public synchronized void addInterface(Node n, String itf) throws MatrixException {
        if (!interfaceAttributes.containsKey(itf)) throw new MatrixException("Interface '" + itf + "' does not exist");
        if (!n.interfaces.add(itf)) return;
        for (String a : interfaceAttributes.get(itf)) n.attributes.putIfAbsent(a, "");
    }

    public synchronized void removeInterface(Node n, String itf) throws MatrixException {
        if (!n.interfaces.remove(itf)) throw new MatrixException("Interface '" + itf + "' is not on " + n.pid);
        for (String a : interfaceAttributes.get(itf)) n.attributes.remove(a);
    }

    // ------------------------------------------------------------------ helpers

    /** Glob match with '*' and '?'. */
    public static boolean glob(String pattern, String text) {
        if (pattern == null || pattern.equals("*")) return true;
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '*') re.append(".*");
            else if (ch == '?') re.append('.');
            else re.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return text.matches(re.toString());
    }
}
