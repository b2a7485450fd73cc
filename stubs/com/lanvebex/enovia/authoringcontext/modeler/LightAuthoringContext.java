/*
 * Stand-in for the authoring-context application's light authoring context: a dictionary element (a
 * Model, Model Version, Configuration Feature or Option, Manufacturing Plan) worked under as an
 * expression. Its expression selects that element in the models it belongs to (effectivity XML).
 */
package com.lanvebex.enovia.authoringcontext.modeler;

import com.lanvebex.plm.config.expression.impl.ConfigXMLMasterExpression;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.vplm.config.enums.DictionaryElementType;
import java.util.List;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class LightAuthoringContext implements IConfigOperand {
    private final String physicalid;
    private final String name;
    private final String xml;

    public LightAuthoringContext(Context context, String elementID, DictionaryElementType elementType) throws MatrixException {
        List<String> modelSelects = switch (elementType) {
            case MODEL -> List.of("physicalid");
            case MODEL_VERSION -> List.of("to[Main Product].from.physicalid", "to[Products].from.physicalid");
            case CONFIGURATION_FEATURE -> List.of("to[Configuration Features].from.physicalid");
            case CONFIGURATION_OPTION -> List.of("to[Configuration Options].from.to[Configuration Features].from.physicalid");
            case MANUFACTURING_PLAN -> List.of("to[Managed Series].from.from[Series Master].to.physicalid");
            case MILESTONE -> throw new MatrixException("A Milestone names no Model: it cannot be worked under");
        };
        StringList selects = StringList.create("physicalid", "name", "to[Configuration Options].from.physicalid", "to[Configuration Options].from.name",
                "from[Configuration Options].to.physicalid", "from[Configuration Options].to.name");
        selects.addAll(modelSelects);
        BusinessObjectWithSelect element = new BusinessObject(elementID).select(context, selects);
        physicalid = element.getSelectData("physicalid");
        name = element.getSelectData("name");
        String leaf = switch (elementType) {
            case MODEL -> "";
            case MODEL_VERSION -> single("ProductState", physicalid, name, null, null);
            case CONFIGURATION_OPTION -> single("Option", physicalid, name, element.getSelectData(selects.get(2)), element.getSelectData(selects.get(3)));
            case MANUFACTURING_PLAN -> single("ManufacturingPlan", physicalid, name, null, null);
            default -> {
                // a feature is worked under as any of its options
                StringBuilder options = new StringBuilder("<OR>");
                List<String> optionPIDs = element.getSelectDataList(selects.get(4));
                for (int i = 0; i < optionPIDs.size(); i++) {
                    options.append(single("Option", optionPIDs.get(i), element.getSelectDataList(selects.get(5)).get(i), physicalid, name));
                }
                yield options.append("</OR>").toString();
            }
        };
        String[] models = modelSelects.stream().flatMap(select -> element.getSelectDataList(select).stream()).distinct().toArray(String[]::new);
        if (models.length == 0) throw new MatrixException("The " + elementType + " " + elementID + " belongs to no Model");
        StringBuilder expression = new StringBuilder("<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression>");
        BusinessObjectWithSelectList modelRows = BusinessObject.getSelectBusinessObjectData(context, models, StringList.create("name"));
        for (int i = 0; i < models.length; i++) {
            expression.append("<Context HolderName=\"").append(escape(modelRows.getElement(i).getSelectData("name")))
                    .append("\" HolderId=\"").append(models[i]).append("\">").append(leaf).append("</Context>");
        }
        xml = expression.append("</Expression></CfgEffectivityExpression>").toString();
    }

    private static String single(String type, String id, String name, String featureId, String featureName) {
        String feature = featureId == null ? "" : " FeatureId=\"" + featureId + "\" FeatureName=\"" + escape(featureName) + "\"";
        return "<Single Type=\"" + type + "\" Id=\"" + id + "\" Name=\"" + escape(name) + "\"" + feature + "/>";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public String getPhysicalid(Context context) {
        return physicalid;
    }

    public Object getName(Context context) {
        return name;
    }

    public IMasterExpression getExpression(Context context) {
        return new ConfigXMLMasterExpression(xml);
    }

    public boolean doesExpressionUseFrozenCriteria(Context context) throws Exception {
        return AuthoringContextBO.usesFrozenCriteria(context, physicalid, getExpression(context));
    }

    /** A dictionary element sets no rule on the change history of the instances. */
    public void checkIfOperationIsValid(Context context, List<String> messages, List<String> errors) {
    }

    /** A dictionary element sets no rule on the change history of the instances. */
    public void checkIfOperationIsValid2D(Context context, List<List<IConfigOperand>> operationStack, List<List<Boolean>> operationStatus) {
    }
}
