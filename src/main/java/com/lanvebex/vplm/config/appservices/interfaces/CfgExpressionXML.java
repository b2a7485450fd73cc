/*
 * Converts between expression XML documents and per-model formulas. parse reads the text with a
 * JDOM SAXBuilder, collects every Context element found under the root, and gives each one a
 * Reader that resolves its model and turns the nested operators and leaves into a CfgFormula.
 * While reading, the names of models, features, options, plans, milestones and versions are put
 * into the shared symbols map. write goes the other way: for each requested model, a Writer turns
 * the formula's cubes into an OR of ANDs of per-key leaves, naming items from the dictionary or
 * the effectivity's symbols. Integer ranges are held inclusive, so reading moves excluded ends
 * inward and writing may name an end by its outside neighbour with Included="false".
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEffectivity.Sym;
import com.lanvebex.vplm.config.services.modelData;
import com.lanvebex.vplm.config.services.modelItemData;
import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Reads an expression XML into per-model formulas and writes formulas back (see the format in COORDINATION.md, decisions
 * E): every Context element of the document is one model's part, its children are ANDed; operators AND, OR, NOT, Tree;
 * leaves Single and Range with a Type.
 */
final class CfgExpressionXML {
    static final Namespace NS = Namespace.getNamespace("urn:com:lanvebex:config");
    static final String EVOLUTION_MARKER = "ConfigChange_Evolution";
    static final String VARIANT_MARKER = "ConfigChange_Variant";

    /**
     * Maps the XML Type attribute to the one-letter key used in formulas. Option is absent because
     * an option's key is VARIANT_PREFIX plus its feature PID. typeOf reverses this map, and a key
     * it does not hold is written back as its own Type.
     */
    private static final Map<String, String> KEY_OF_TYPE = Map.of("ProductState", "S", "xRevision", "X", "Unit", "U", "Date", "D",
            "ContextualDate", "C", "ManufacturingPlan", "P", "Milestone", "T");

    private CfgExpressionXML() {
    }

    static Document read(String xml) throws CfgEngineException {
        try {
            SAXBuilder builder = new SAXBuilder();
            // Any DOCTYPE is refused and external entities are turned off, so such a document
            // fails to build and surfaces as a CfgEngineException with the parser's message.
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return builder.build(new StringReader(xml));
        } catch (Exception e) {
            throw new CfgEngineException("Cannot read the expression XML: " + e.getMessage());
        }
    }

    /**
     * Depth-first search that stops descending at a Context. A Context nested inside another is
     * not collected; the Reader meets it as a statement and rejects it as an unknown element.
     */
    static List<Element> contexts(Element element, List<Element> found) {
        for (Element child : element.getChildren()) {
            if (child.getName().equals("Context"))
                found.add(child);
            else
                contexts(child, found);
        }
        return found;
    }

    /**
     * Parses an XML into the configurations it selects (models not named are excluded). The criteria names met are added
     * to symbols; allowedKey refuses the criteria outside the domain being set.
     */
    static CfgModelFormula parse(String xml, CfgDictionary dico, Map<String, Sym> symbols, Predicate<String> allowedKey) throws CfgEngineException {
        // Delegates with a set that is discarded, for callers that do not need the named models.
        return parse(xml, dico, symbols, allowedKey, new java.util.TreeSet<>());
    }

    /** As above; namedModels receives the models named by the XML (even those whose part is FALSE). */
    static CfgModelFormula parse(String xml, CfgDictionary dico, Map<String, Sym> symbols, Predicate<String> allowedKey, java.util.Set<String> namedModels)
            throws CfgEngineException {
        // Only descendants are searched, so a root element that is itself a Context is not
        // counted.
        List<Element> contexts = contexts(read(xml).getRootElement(), new ArrayList<>());
        if (contexts.isEmpty())
            throw new CfgEngineException("No model (Context) in the expression XML: " + xml);
        TreeMap<String, CfgFormula> perModel = new TreeMap<>();
        for (Element context : contexts) {
            Reader reader = new Reader(dico, symbols, allowedKey, context);
            // Starts from TRUE, so an empty Context selects every configuration of its model.
            CfgFormula body = CfgFormula.TRUE;
            for (Element statement : context.getChildren())
                body = body.and(reader.statement(statement));
            namedModels.add(reader.model);
            // A model named by two Contexts gets the OR of their bodies, each passed through
            // closeVariants with that model's options per feature before the merge.
            perModel.merge(reader.model, body.closeVariants(dico.optionsPerFeature(reader.model)), CfgFormula::or);
        }
        // rest is false, so every model the XML does not name is excluded.
        return new CfgModelFormula(perModel, false);
    }

    /** Reads the statements of one Context. */
    private static final class Reader {
        final CfgDictionary dico;
        final Map<String, Sym> symbols;
        final Predicate<String> allowedKey;
        final String model;
        final modelData dictionary;

        Reader(CfgDictionary dico, Map<String, Sym> symbols, Predicate<String> allowedKey, Element context) throws CfgEngineException {
            this.dico = dico;
            this.symbols = symbols;
            this.allowedKey = allowedKey;
            String id = context.getAttributeValue("HolderId"), name = context.getAttributeValue("HolderName");
            // A non-empty HolderId wins; otherwise the model is looked up by HolderName. A missing
            // name leaves model null and raises the exception below.
            model = id != null && !id.isEmpty() ? id : name == null ? null : dico.modelPIDByName(name);
            if (model == null)
                throw new CfgEngineException("Unknown model in the expression XML: " + name);
            dictionary = dico.model(model);
            // Registers the model under kind 'M', named from the dictionary when the model is
            // known there, else from HolderName.
            symbols.put(model, new Sym('M', null, 0, null, dictionary != null ? dictionary.modelName : name));
        }

        /**
         * Children are evaluated before the switch, so children of a leaf are parsed too and can
         * raise errors, although their results are ignored. The reduce identities give AND of
         * nothing TRUE, OR of nothing FALSE, and NOT of nothing NOT TRUE, which is FALSE. NOT with
         * several children negates their AND: NOT(A, B) is not(A and B).
         */
        CfgFormula statement(Element e) throws CfgEngineException {
            List<CfgFormula> children = new ArrayList<>();
            for (Element child : e.getChildren())
                children.add(statement(child));
            switch (e.getName()) {
            case "AND":
            case "Tree":
                return children.stream().reduce(CfgFormula.TRUE, CfgFormula::and);
            case "OR":
                return children.stream().reduce(CfgFormula.FALSE, CfgFormula::or);
            case "NOT":
                return children.stream().reduce(CfgFormula.TRUE, CfgFormula::and).not();
            case "Single":
            case "Range":
                return leaf(e);
            default:
                throw new CfgEngineException("Unknown element in the expression XML: " + e.getName());
            }
        }

        private CfgFormula leaf(Element e) throws CfgEngineException {
            // A missing Type becomes the text "null", which falls through to the unknown criterion
            // type error.
            String type = String.valueOf(e.getAttributeValue("Type"));
            boolean single = e.getName().equals("Single");
            String key;
            CfgSetValue values;
            if (type.equals("Option")) {
                String[] option = item(dictionary == null ? null : dictionary.listOfConfigOptions, 'O', e, "");
                // The feature comes from the option's parent in the dictionary, else from the
                // FeatureId attribute.
                String feature = option[1] != null ? option[1] : e.getAttributeValue("FeatureId");
                if (feature == null)
                    throw new CfgEngineException("Option without feature in the expression XML: " + option[0]);
                modelItemData f = dictionary == null ? null : dictionary.listOfConfigFeatures.get(feature);
                symbols.put(feature, new Sym('F', model, 0, null, f != null ? f.itemName : e.getAttributeValue("FeatureName")));
                // item() has just stored this option's symbol, so get() finds it; it is replaced
                // to attach the feature while keeping the recorded name.
                symbols.put(option[0], new Sym('O', model, 0, feature, symbols.get(option[0]).name()));
                // All options of one feature share this key, so a Single adds one option to that
                // feature's value set.
                key = CfgFormula.VARIANT_PREFIX + feature;
                values = CfgValueSet.of(option[0]);
            } else if (type.equals("ManufacturingPlan") || type.equals("Milestone")) {
                key = KEY_OF_TYPE.get(type);
                boolean plan = key.equals("P");
                // Plans (key P) and milestones (key T) are set-valued criteria resolved to a PID
                // through item().
                values = CfgValueSet.of(item(dictionary == null ? null : plan ? dictionary.listOfManufacturingPlans : dictionary.listOfMilestones,
                        key.charAt(0), e, "")[0]);
            } else if (KEY_OF_TYPE.containsKey(type)) {
                key = KEY_OF_TYPE.get(type);
                // A Single reads its unprefixed attributes for both ends. A Range with no From
                // attribute of any kind is unbounded below, and with no To attribute unbounded
                // above.
                long lo = single ? bound(key, e, "", true) : hasEnd(e, "From") ? bound(key, e, "From", true) : CfgIntervalSet.NEG_INF;
                long hi = single ? lo : hasEnd(e, "To") ? bound(key, e, "To", false) : CfgIntervalSet.POS_INF;
                values = CfgIntervalSet.of(lo, hi);
            } else
                throw new CfgEngineException("Unknown criterion type in the expression XML: " + type);
            // The test applies to the final key; for an option this is the variant key, not the
            // Type text.
            if (!allowedKey.test(key))
                throw new CfgEngineException("Criterion " + type + " is not allowed in this domain");
            return CfgFormula.leaf(key, values);
        }

        private static boolean hasEnd(Element range, String prefix) {
            // The empty suffix checks the bare attribute (From or To), which holds the value for
            // unit and date ranges.
            for (String attribute : new String[] { "", "Id", "Name", "Index" })
                if (range.getAttribute(prefix + attribute) != null)
                    return true;
            return false;
        }

        /** The PID (and feature, for an option) of the criterion named by Id or Name; records its name. */
        private String[] item(Map<String, modelItemData> items, char kind, Element e, String prefix) throws CfgEngineException {
            String id = e.getAttributeValue(prefix + "Id"), name = e.getAttributeValue(prefix + "Name");
            modelItemData item = CfgDictionary.find(items, id, name);
            // A Name not found without an Id is an error, but an unknown Id is kept as the PID as
            // it stands, with its Name attribute as the recorded name.
            if (item == null && (id == null || id.isEmpty()))
                throw new CfgEngineException("Unknown criterion " + name + " in the model " + model);
            String pid = item != null ? item.itemPID : id;
            symbols.put(pid, new Sym(kind, model, 0, null, item != null ? item.itemName : name));
            return new String[] { pid, item != null ? item.parentPID : null };
        }

        /** The integer value of a range end (or of a Single when prefix is ""), made inclusive. */
        private long bound(String key, Element e, String prefix, boolean from) throws CfgEngineException {
            // Included defaults to true; only the text false, in any case, excludes the end.
            boolean included = !"false".equalsIgnoreCase(e.getAttributeValue(prefix + "Included"));
            long value;
            if (key.equals("S") || key.equals("X")) {
                String id = e.getAttributeValue(prefix + "Id"), name = e.getAttributeValue(prefix + "Name");
                String index = e.getAttributeValue(prefix + "Index");
                modelItemData item = CfgDictionary.find(dictionary == null ? null : dictionary.listOfProductStates, id, name);
                // When the dictionary knows the version and gives it an index, that index
                // overrides the Index attribute.
                if (item != null && item.itemIndex != null && !item.itemIndex.isEmpty())
                    index = item.itemIndex;
                if (index == null)
                    throw new CfgEngineException("Unknown model version " + (id != null ? id : name) + " in the model " + model);
                value = parseInteger(index);
                String pid = item != null ? item.itemPID : id;
                // A version given only by Index has no PID and is not recorded in symbols.
                if (pid != null)
                    symbols.put(pid, new Sym(key.charAt(0), model, value, null, item != null ? item.itemName : name));
            } else {
                String text = e.getAttributeValue(prefix.isEmpty() ? "Value" : prefix);
                if (text == null)
                    throw new CfgEngineException("Missing value in a " + e.getName() + " of the expression XML");
                // Unit values are plain integers; every other key handled here (Date,
                // ContextualDate) is read as a date.
                value = key.equals("U") ? parseInteger(text) : parseDate(text.trim());
            }
            // Excluded ends move inward: From index 3 with Included="false" gives 4, and To 7
            // gives 6. An excluded Single counts as a From and becomes value + 1.
            return included ? value : from ? value + 1 : value - 1;
        }

        private static long parseInteger(String text) throws CfgEngineException {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                throw new CfgEngineException("Invalid number in the expression XML: " + text);
            }
        }
    }

    static long parseDate(String text) throws CfgEngineException {
        try {
            // A plain integer, signed or not, is taken as epoch milliseconds. Ten characters are
            // read as an ISO local date at UTC midnight, and anything else as an ISO instant. A
            // number too large for a long throws NumberFormatException, a RuntimeException, so it
            // also ends in the error below.
            if (text.matches("-?\\d+"))
                return Long.parseLong(text);
            if (text.length() == 10)
                return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            return Instant.parse(text).toEpochMilli();
        } catch (RuntimeException e) {
            throw new CfgEngineException("Invalid date in the expression XML: " + text);
        }
    }

    /**
     * Writes the given models' parts of a formula; marker (or null) is the domain marker put on Expression. Names come
     * from the symbols of names, else from the dictionaries.
     */
    static String write(CfgModelFormula f, Collection<String> models, String marker, CfgEffectivity names, CfgDictionary dico) {
        Element root = new Element("CfgEffectivityExpression", NS);
        Element expression = new Element("Expression", NS);
        if (marker != null)
            expression.setAttribute("Domain", marker);
        root.addContent(expression);
        Element holder = expression;
        // The MultiContextView wrapper is used only for two or more models. One model's Context
        // sits directly under Expression, and no models leaves Expression empty.
        if (models.size() > 1) {
            holder = new Element("MultiContextView", NS);
            expression.addContent(holder);
        }
        for (String model : models) {
            Element context = new Element("Context", NS);
            Sym sym = names.symbols.get(model);
            modelData m = dico.model(model);
            context.setAttribute("HolderName", m != null ? m.modelName : sym != null && sym.name() != null ? sym.name() : model);
            context.setAttribute("HolderId", model);
            // formula returns null for TRUE, leaving the Context empty, which parse reads back as
            // TRUE.
            Element body = new Writer(names, dico, model).formula(f.get(model));
            if (body != null)
                context.addContent(body);
            holder.addContent(context);
        }
        // Compact format: the XML is written without indentation.
        return new XMLOutputter(Format.getCompactFormat()).outputString(new Document(root));
    }

    private record Writer(CfgEffectivity names, CfgDictionary dico, String model) {
        static Element group(String operator, List<Element> items) {
            // A single item is returned unwrapped. No items give an empty operator element, which
            // parse reads as TRUE for AND and FALSE for OR.
            if (items.size() == 1)
                return items.get(0);
            Element e = new Element(operator, NS);
            items.forEach(e::addContent);
            return e;
        }

        Element formula(CfgFormula f) {
            if (f.isTrue())
                return null;
            List<Element> cubes = new ArrayList<>();
            for (TreeMap<String, CfgSetValue> cube : f.cubes) {
                List<Element> dims = new ArrayList<>();
                cube.forEach((key, values) -> dims.add(dimension(key, values)));
                cubes.add(group("AND", dims));
            }
            // A formula with no cubes is FALSE, written as an empty NOT, which parse reads back as
            // not(TRUE).
            return cubes.isEmpty() ? new Element("NOT", NS) : group("OR", cubes);
        }

        private Element dimension(String key, CfgSetValue values) {
            List<Element> leaves = new ArrayList<>();
            if (values instanceof CfgValueSet vs) {
                for (String pid : vs.items) {
                    Element single = new Element("Single", NS);
                    // Value-set keys other than P and T are variant keys and are written with Type
                    // Option.
                    single.setAttribute("Type", key.equals("P") ? "ManufacturingPlan" : key.equals("T") ? "Milestone" : "Option");
                    single.setAttribute("Id", pid);
                    setName(single, "", names.symbols.get(pid), itemName(pid));
                    if (CfgFormula.isVariantKey(key)) {
                        String feature = key.substring(CfgFormula.VARIANT_PREFIX.length());
                        single.setAttribute("FeatureId", feature);
                        setName(single, "Feature", names.symbols.get(feature), itemName(feature));
                    }
                    leaves.add(single);
                }
                Element any = group("OR", leaves);
                // An allBut set is written as NOT around the OR of the items it leaves out.
                if (!vs.allBut)
                    return any;
                Element not = new Element("NOT", NS);
                return not.addContent(any);
            }
            CfgIntervalSet ranges = (CfgIntervalSet) values;
            String type = typeOf(key);
            for (int i = 0; i < ranges.size(); i++) {
                long lo = ranges.lo(i), hi = ranges.hi(i);
                // A single-point interval becomes a Single; anything wider becomes a Range.
                Element leaf = new Element(lo == hi ? "Single" : "Range", NS);
                leaf.setAttribute("Type", type);
                if (lo == hi)
                    end(leaf, key, "", lo, lo, true);
                else {
                    // Infinite ends are omitted, and parse reads a missing end back as NEG_INF or
                    // POS_INF. The second value passed is the neighbour just outside the range,
                    // used when no version sits at the end.
                    if (lo != CfgIntervalSet.NEG_INF)
                        end(leaf, key, "From", lo, lo - 1, true);
                    if (hi != CfgIntervalSet.POS_INF)
                        end(leaf, key, "To", hi, hi + 1, false);
                }
                leaves.add(leaf);
            }
            return group("OR", leaves);
        }

        private static String typeOf(String key) {
            for (Map.Entry<String, String> e : KEY_OF_TYPE.entrySet())
                if (e.getValue().equals(key))
                    return e.getKey();
            return key;
        }

        /** Names the end by the model version at it, else by its neighbour outside the range, else by its index. */
        private void end(Element leaf, String key, String prefix, long inside, long outside, boolean from) {
            if (key.equals("S") || key.equals("X")) {
                String[] at = version(key.charAt(0), inside);
                // Only range ends fall back to the neighbour; a Single with no version at its
                // index is written by Index.
                String[] next = at == null && !prefix.isEmpty() ? version(key.charAt(0), outside) : null;
                String[] named = at != null ? at : next;
                if (named == null) {
                    leaf.setAttribute(prefix + "Index", Long.toString(inside));
                    return;
                }
                leaf.setAttribute(prefix + "Id", named[0]);
                if (named[1] != null)
                    leaf.setAttribute(prefix + "Name", named[1]);
                // An end named by its outside neighbour is marked as excluded, so bound() moves it
                // back. From lo=5, with no version at 5 but one at 4, is written as version 4 with
                // Included="false", and reads back as 4 + 1 = 5.
                if (next != null)
                    leaf.setAttribute(prefix + "Included", "false");
                return;
            }
            // Units are written as integers and date keys as ISO instants, both forms that
            // parseDate accepts.
            String text = key.equals("U") ? Long.toString(inside) : Instant.ofEpochMilli(inside).toString();
            leaf.setAttribute(prefix.isEmpty() ? "Value" : prefix, text);
        }

        /** PID and name of the model version (or xRevision) with this index. */
        private String[] version(char kind, long index) {
            // The effectivity's symbols are tried first, then the model's product states, matched
            // by comparing the index as text.
            Sym sym = names.symbolAt(model, kind, index);
            if (sym != null)
                return new String[] { names.pidOf(sym), sym.name() };
            modelData m = dico.model(model);
            if (m != null)
                for (modelItemData mv : m.listOfProductStates.values())
                    if (Long.toString(index).equals(mv.itemIndex))
                        return new String[] { mv.itemPID, mv.itemName };
            return null;
        }

        private String itemName(String pid) {
            modelData m = dico.model(model);
            if (m == null)
                return null;
            // The four dictionaries are searched in this order, and the first one holding the PID
            // supplies the name.
            for (Map<String, modelItemData> items : List.of(m.listOfConfigOptions, m.listOfConfigFeatures, m.listOfManufacturingPlans, m.listOfMilestones))
                if (items.containsKey(pid))
                    return items.get(pid).itemName;
            return null;
        }

        private static void setName(Element e, String prefix, Sym sym, String dictionaryName) {
            // The dictionary name is preferred over the recorded symbol; with neither, no Name
            // attribute is written.
            String name = dictionaryName != null ? dictionaryName : sym != null ? sym.name() : null;
            if (name != null)
                e.setAttribute(prefix + "Name", name);
        }
    }
}
