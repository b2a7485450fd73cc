/*
 * Builds a small product structure with MQL commands, then calls the effectivity services on it
 * and prints what each one returns. The helpers object, connect and instance each return the
 * physical id that their command selects. main keeps those ids and passes them as keys to the
 * filterable lists, the copy service, the consistency analysis and the configured operations. One
 * Context is shared by every call, and the change id sits in its custom data only around the add.
 * Effectivities are set first, because the later print, copy, analysis and delete steps read or
 * remove them.
 */
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfigFilterableCopyServices.TypeOfCopy;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

/**
 * The start. The code has no start of its own: a host server opens a session on the PLM database and
 * calls the services through the product's factories. This example does the host's part on the
 * in-memory kernel stand-in: it puts a small product structure in, then calls some services and prints
 * what they compute.
 */
public class ConfigModelerExample {

    /**
     * The steps run in dependency order: the structure, then the model and criteria on the root,
     * then the change action, then the effectivities, then reads, copy, analysis and operations.
     * main declares throws Exception, so any failure outside the one try block ends the run.
     */
    public static void main(String[] args) throws Exception {
        // This one session context is passed to every helper and service call below.
        Context context = new Context("Alice", "VPLMProjectLeader");

        // A model with two model versions, and a feature with two options.
        String model = object(context, "Model", "Bike");
        // With an attribute name and value, object fills five placeholders: the type, the name,
        // the revision A, then Node Index as $4 and 1 as $5.
        String version1 = object(context, "Hardware Product", "Bike V1", "Node Index", "1");
        String version2 = object(context, "Hardware Product", "Bike V2", "Node Index", "2");
        // Both versions hang from the model by Products connections, and the change action's
        // applicability later starts from the second one by name.
        connect(context, "Products", model, version1);
        connect(context, "Products", model, version2);
        String color = object(context, "Configuration Feature", "Color");
        String red = object(context, "Configuration Option", "Red");
        String blue = object(context, "Configuration Option", "Blue");
        // The feature is attached to the model and its options to the feature, so the red wheel's
        // effectivity below can name the Red option.
        connect(context, "Configuration Features", model, color);
        connect(context, "Configuration Options", color, red);
        connect(context, "Configuration Options", color, blue);

        // A root reference attached to the model, and instances of child references under it.
        String root = object(context, "VPMReference", "Bike Root");
        // instance returns the id of the VPMInstance connection, not of the child reference, so
        // frame, redWheel and spareWheel hold connection ids; the child's own id is used only
        // inside the call.
        String frame = instance(context, root, object(context, "VPMReference", "Frame"));
        String redWheel = instance(context, root, object(context, "VPMReference", "Red Wheel"));
        String spareWheel = instance(context, root, object(context, "VPMReference", "Spare Wheel"));
        System.out.println("Instances: frame " + frame + ", red wheel " + redWheel + ", spare wheel " + spareWheel);
        // Wrapping the root as a configured entity lets the next two calls attach the model and
        // then enable criteria on it.
        IConfiguredEntity rootEntity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context).CreateConfiguredEntity(context, root);
        rootEntity.attachModels(context, List.of(model));
        // Only these two criteria are enabled, and the effectivities below use one of each: a
        // product state (Bike V1) and an option (Red).
        rootEntity.enableCriterias(context, List.of(Criteria.STATES, Criteria.FEATURES));

        // A change action whose applicability is the second model version onwards.
        String changeAction = object(context, "Change Action", "CA-001", "Applicability Expression",
                "<CfgApplicabilityExpression xmlns=\"urn:com:lanvebex:config\"><Expression><XGraph><Context HolderName=\"Bike\">"
                        + "<Range Type=\"ProductState\" FromName=\"Bike V2\"/></Context></XGraph></Expression></CfgApplicabilityExpression>");
        // The change action is linked to the root as an affected item, and its physical id is
        // later put on the context as the change for the add.
        connect(context, "Change Affected Item", changeAction, root);

        // One factory object is reused for every filterable list built below.
        IConfigFilterablesFactory filterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context);

        // Effectivities of the frame and the red wheel (the change-driven domain needs no licence).
        IConfigNavListOfFilterables instances = filterables.createListOfFilterablesFromPIDs(context, List.of(frame, redWheel));
        // The keys are instance connection ids, and each value holds a single expression tagged
        // with the change domain and wrapped by effectivity.
        Map<String, List<CfgExpressionDomain>> effectivities = new HashMap<>();
        // The frame is made effective for the single product state Bike V1.
        effectivities.put(frame, List.of(CfgExpressionDomain.set(effectivity("<Single Type=\"ProductState\" Name=\"Bike V1\"/>"), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE)));
        // The red wheel is made effective when the option Red is chosen.
        effectivities.put(redWheel, List.of(CfgExpressionDomain.set(effectivity("<Single Type=\"Option\" Name=\"Red\"/>"), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE)));
        System.out.println("Set effectivities: " + instances.setExpressions(context, effectivities));
        // spareWheel is printed here before it has an effectivity of its own, so it can be
        // compared with its state after the copy.
        printEffectivities(context, filterables, List.of(frame, redWheel, spareWheel));

        // Copy the effectivity of the red wheel onto the spare wheel.
        Map<String, String> copied = ConfigOperationsServicesFactory.getConfigFilterableCopyServices().copyEffectivities(context, TypeOfCopy.COPY,
                navBusConnections(context, filterables, redWheel), navBusConnections(context, filterables, spareWheel));
        System.out.println("Copy of effectivities: " + copied);
        // Only the spare wheel is printed again, to show the expression it received from the red
        // wheel.
        printEffectivities(context, filterables, List.of(spareWheel));

        // Consistency of the instances' effectivities with the model versions' filters.
        Map<String, String> toAnalyse = new HashMap<>();
        // Every instance maps to an empty string, and compiledFormsProvided is passed as false, so
        // the caller supplies no compiled forms.
        List.of(frame, redWheel, spareWheel).forEach(pid -> toAnalyse.put(pid, ""));
        System.out.println("Consistency analysis: " + ConfigOperationsServicesFactory.getConfigEffectivityAnalysisServices()
                .performEffConsistencyAnalysis(context, toAnalyse, false, true, CfgExpressionView.CFG_EXPRVIEW_CURRENT));

        // A configured operation under the change action: its licence is refused here.
        IConfiguredOperationsServices operations = ConfigOperationsServicesFactory.getConfiguredOperationsServices();
        // The change id is placed on the context only around the add, so that this operation runs
        // under the change action.
        context.setCustomData("Change Id", changeAction);
        // The add is expected to throw, and catching the exception lets main go on to the delete.
        try {
            operations.Add(context, filterables.createListOfFilterablesFromPIDs(context, List.of(frame)));
        } catch (Exception refused) {
            System.out.println("Configured add under " + "CA-001" + ": " + refused.getMessage());
        }
        // The custom data is removed after the try, so the delete below runs without a work-under
        // change; this happens whether or not the add threw, because the catch takes every
        // Exception.
        context.removeCustomData("Change Id");

        // Without a work-under change the delete is physical: the effectivities are removed first.
        System.out.println("Delete without a change: " + operations.Delete(context, filterables.createListOfFilterablesFromPIDs(context, List.of(redWheel))));
        // The red wheel is printed once more to show what its effectivity reads as after the
        // delete.
        printEffectivities(context, filterables, List.of(redWheel));
    }

    /**
     * Wraps a criterion fragment in an effectivity expression under a Context whose holder is
     * Bike, the model's name; for example, the Red single becomes the only child of that Context
     * element.
     */
    private static String effectivity(String body) {
        return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression><Context HolderName=\"Bike\">" + body
                + "</Context></Expression></CfgEffectivityExpression>";
    }

    /**
     * Goes from ids to connections, builds a CV list over them, and reads the change-domain
     * expressions in XML form under the current view, as one string list per key.
     */
    private static void printEffectivities(Context context, IConfigFilterablesFactory filterables, List<String> instancePIDs) throws Exception {
        Map<String, List<String>> expressions = filterables.createCVListOfFilterables(context, navBusConnections(context, filterables, instancePIDs.toArray(new String[0])))
                .getExpressions(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, new HashMap<>());
        // The first element is printed with any leading XML declaration and the whitespace after
        // it removed, and the second follows in brackets.
        expressions.forEach((pid, xmlAndStatus) -> System.out.println("  " + pid + ": " + xmlAndStatus.get(0).replaceAll("<\\?xml[^>]*>\\s*", "").trim()
                + " (" + xmlAndStatus.get(1) + ")"));
    }

    /**
     * Turns ids into connection handles by way of a filterable list; the varargs let the copy call
     * pass a single id, while printEffectivities passes an array.
     */
    private static List<INavBusConnection> navBusConnections(Context context, IConfigFilterablesFactory filterables, String... instancePIDs) throws Exception {
        return filterables.createListOfFilterablesFromPIDs(context, List.of(instancePIDs)).getNavBusConnections(context);
    }

    private static String object(Context context, String type, String name, String... attributes) throws Exception {
        StringBuilder command = new StringBuilder("add bus $1 $2 $3");
        // The first three slots hold type, name and revision, and the attributes follow as
        // alternating name and value strings, one slot each.
        String[] values = new String[3 + attributes.length];
        values[0] = type;
        values[1] = name;
        // Every object gets revision A.
        values[2] = "A";
        for (int i = 0; i < attributes.length; i++) {
            // Numbering starts at $4 because $1 to $3 are already taken; for example, two
            // attribute strings add $4 and $5.
            command.append(" $").append(4 + i);
            values[3 + i] = attributes[i];
        }
        // The selected physicalid is what the command returns, and callers keep it as the new
        // object's id.
        return MqlUtil.mqlCommand(context, command + " select physicalid dump", values);
    }

    private static String connect(Context context, String type, String from, String to) throws Exception {
        // Returns the physical id of the new connection, not of either end.
        return MqlUtil.mqlCommand(context, "add connection $1 from $2 to $3 select physicalid dump", type, from, to);
    }

    private static String instance(Context context, String parent, String child) throws Exception {
        return connect(context, "VPMInstance", parent, child);
    }
}
