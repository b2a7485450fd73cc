package com.calnera.apps.effectivity;

import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_services.TypeServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import matrix.db.Context;

/** An object or connection of the second schema (ER) that carries an effectivity, and the lists its attributes hold. */
public class ConfiguredEntity {

    private static final String DELIMITER = ",";

    private final String id;
    private final boolean isBusinessObject;

    public ConfiguredEntity(Context context, String id, boolean isBusinessObject) {
        this.id = id;
        this.isBusinessObject = isBusinessObject;
    }

    /** The kinds of criteria an effectivity may use on an instance of this type: all of them for a filterable type, none otherwise. */
    public static String getConfiguredEffectivityTypes(Context context, String type, String kind) throws Exception {
        if (!"relationship".equals(kind) || !TypeServices.isInstanceTypeUnifiedFilterable(context, type)) {
            return "";
        }
        LinkedList<String> kinds = new LinkedList<>();
        Arrays.stream(Criteria.values()).forEach(criterion -> kinds.add(criterion.name()));
        return getDelimitedString(context, kinds);
    }

    public static String getDelimitedString(Context context, LinkedList<String> values) {
        return String.join(DELIMITER, values);
    }

    public static ArrayList<String> getListFromDelimitedString(Context context, String delimited) {
        ArrayList<String> values = new ArrayList<>();
        if (delimited != null && !delimited.isEmpty()) {
            values.addAll(Arrays.asList(delimited.split(DELIMITER)));
        }
        return values;
    }

    public void setEffectivityTypes(Context context, String effectivityTypes) throws Exception {
        MqlUtil.mqlCommand(context, "modify $1 $2 $3 $4", new String[] { kind(), id, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_TYPES, effectivityTypes });
    }

    /** Removes the effectivity framework interface, and with it every effectivity attribute. */
    public void removeEffectivity(Context context) throws Exception {
        MqlUtil.mqlCommand(context, "modify $1 $2 remove interface $3", new String[] { kind(), id, ConfigFilterablesFactory.INTERFACE_EFFECTIVITY_FRAMEWORK });
    }

    private String kind() {
        return isBusinessObject ? "bus" : "connection";
    }
}
