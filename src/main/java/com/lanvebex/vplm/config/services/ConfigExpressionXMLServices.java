package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import matrix.db.Context;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/** Settings and rendering of expression XMLs. */
public class ConfigExpressionXMLServices {

    /**
     * A readable text of an expression XML, one model per line: "Model: (Bike-V2 .. Bike-V3) AND Red". Option "CompactView"
     * "true" puts everything on one line.
     */
    public static String formatExpression(Context context, String xml, Map<String,String> options) throws Exception {
        boolean compact = options != null && Boolean.parseBoolean(options.get("CompactView"));
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        List<String> lines = new ArrayList<>();
        collect(builder.build(new StringReader(xml)).getRootElement(), lines);
        return String.join(compact ? " ; " : "\n", lines);
    }

    private static void collect(Element element, List<String> lines) throws CfgEngineException {
        for (Element child : element.getChildren()) {
            if (child.getName().equals("Context")) {
                List<String> parts = new ArrayList<>();
                for (Element statement : child.getChildren())
                    parts.add(text(statement));
                lines.add(child.getAttributeValue("HolderName") + ": " + (parts.isEmpty() ? "any" : String.join(" AND ", parts)));
            } else
                collect(child, lines);
        }
    }

    private static String text(Element e) throws CfgEngineException {
        List<String> parts = new ArrayList<>();
        for (Element child : e.getChildren())
            parts.add(text(child));
        switch (e.getName()) {
        case "AND":
        case "Tree":
            return parts.isEmpty() ? "any" : "(" + String.join(" AND ", parts) + ")";
        case "OR":
            return parts.isEmpty() ? "none" : "(" + String.join(" OR ", parts) + ")";
        case "NOT":
            return "NOT " + (parts.size() == 1 ? parts.get(0) : "(" + String.join(" AND ", parts) + ")");
        case "Single":
            return name(e, "");
        case "Range":
            String from = name(e, "From"), to = name(e, "To");
            return "[" + (from.isEmpty() ? "" : from + ("false".equals(e.getAttributeValue("FromIncluded")) ? " excluded" : "")) + " .. "
                    + (to.isEmpty() ? "" : to + ("false".equals(e.getAttributeValue("ToIncluded")) ? " excluded" : "")) + "]";
        default:
            throw new CfgEngineException("Unknown element in the expression XML: " + e.getName());
        }
    }

    /** The criterion (or the range end with this prefix) as named in the XML: by name, value, id or index. */
    private static String name(Element e, String prefix) {
        for (String attribute : prefix.isEmpty() ? new String[] { "Name", "Value", "Id", "Index" } : new String[] { "Name", "", "Id", "Index" }) {
            String value = e.getAttributeValue(prefix + attribute);
            if (value != null)
                return value;
        }
        return "";
    }

    /** The schema of expression XMLs (setting CFG_XSDPath); the engine checks the XML itself and does not read it. */
    public static String getXSDPath(Context context) {
        String path = System.getenv("CFG_XSDPath");
        return path == null || path.isBlank() ? "CfgEffectivityExpression.xsd" : path;
    }
}
