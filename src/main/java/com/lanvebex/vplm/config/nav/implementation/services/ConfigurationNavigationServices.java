package com.lanvebex.vplm.config.nav.implementation.services;

import com.calnera.apps.domain.util.MqlUtil;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Resolves the models (Context HolderName / HolderId) of an expression XML in the database: per model name, a StringList
 * [status, model PID] with status "ReadSuccess" when the model (or the given xRevision master) was found, else "ReadFailure".
 */
public class ConfigurationNavigationServices {
    public static final String READ_SUCCESS = "ReadSuccess";
    public static final String READ_FAILURE = "ReadFailure";

    public static Map<String,StringList> getModelContextIdsFromXML(Context context, String xml, boolean readModels) throws Exception {
        return getModelContextIdsFromXML(context, xml, readModels, null, null, null);
    }

    /** As above; knownByName caches the result per model name, knownByPID the [status, name] per model PID. */
    public static Map getModelContextIdsFromXML(Context context, String xml, boolean readModels, HashMap<String,StringList> knownByName,
            HashMap<String,StringList> knownByPID) throws Exception {
        return getModelContextIdsFromXML(context, xml, readModels, knownByName, knownByPID, null);
    }

    /** As above; a Context naming the given xRevision graph master (by PID or name) resolves to it. */
    public static Map<String,StringList> getModelContextIdsFromXML(Context context, String xml, boolean readModels, Map<String,StringList> knownByName,
            Map<String,StringList> knownByPID, String xRevisionMasterPID) throws Exception {
        Map<String,StringList> out = new LinkedHashMap<>();
        for (String[] holder : holders(xml)) {
            String name = holder[0] != null ? holder[0] : holder[1];
            if (knownByName != null && knownByName.containsKey(name)) {
                out.put(name, knownByName.get(name));
                continue;
            }
            String pid = readModels ? resolve(context, holder[0], holder[1], xRevisionMasterPID) : null;
            StringList result = StringList.create(pid != null ? READ_SUCCESS : READ_FAILURE, pid != null ? pid : "");
            out.put(name, result);
            if (knownByName != null)
                knownByName.put(name, result);
            if (knownByPID != null && pid != null)
                knownByPID.put(pid, StringList.create(READ_SUCCESS, name));
        }
        return out;
    }

    /** Resolves the models of the XML and adds each found model's PID (key) and name to foundModels. */
    public static void getModelContextIdsFromXML(Context context, String xml, boolean readModels, Object unused1, Object unused2, Object unused3,
            HashMap foundModels) throws Exception {
        Map<String,StringList> models = getModelContextIdsFromXML(context, xml, readModels, null, null, null);
        for (Map.Entry<String,StringList> entry : models.entrySet())
            if (READ_SUCCESS.equals(entry.getValue().get(0)))
                foundModels.put(entry.getValue().get(1), entry.getKey());
    }

    /** [HolderName, HolderId] of every Context element of the XML. */
    private static List<String[]> holders(String xml) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        List<String[]> out = new ArrayList<>();
        collect(builder.build(new StringReader(xml)).getRootElement(), out);
        return out;
    }

    private static void collect(Element element, List<String[]> out) {
        for (Element child : element.getChildren()) {
            if (child.getName().equals("Context"))
                out.add(new String[] { child.getAttributeValue("HolderName"), child.getAttributeValue("HolderId") });
            else
                collect(child, out);
        }
    }

    /** The PID of the model (or xRevision master) named, or null if the database has none. */
    private static String resolve(Context context, String name, String id, String xRevisionMasterPID) throws Exception {
        if (id != null && !id.isEmpty()) {
            BusinessObjectWithSelectList rows = BusinessObject.getSelectBusinessObjectData(context, new String[] { id }, StringList.create("physicalid", "type"));
            BusinessObjectWithSelect row = rows.isEmpty() ? null : rows.getElement(0);
            return row == null || row.getSelectData("type").isEmpty() ? null : row.getSelectData("physicalid");
        }
        if (name == null)
            return null;
        if (xRevisionMasterPID != null && !xRevisionMasterPID.isEmpty()) {
            BusinessObjectWithSelectList rows = BusinessObject.getSelectBusinessObjectData(context, new String[] { xRevisionMasterPID }, StringList.create("name"));
            if (!rows.isEmpty() && name.equals(rows.getElement(0).getSelectData("name")))
                return xRevisionMasterPID;
        }
        String found = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", "Model", name, "*", "type.kindof[Model] == TRUE",
                "physicalid", "|");
        for (String line : found.split("\n"))
            if (!line.isBlank())
                return line.substring(line.lastIndexOf('|') + 1).trim();
        return null;
    }
}
