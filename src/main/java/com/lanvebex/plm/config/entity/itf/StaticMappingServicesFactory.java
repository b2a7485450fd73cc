/*
 * Creates, tests and removes a static mapping on an instance connection through MQL commands and
 * one relationship select. getStaticMappingServices hands out a new StaticMappingServices, which
 * keeps no state, so callers need not share one. createStaticMapping calls hasStaticMapping first
 * and checks the target's type before it changes the connection. deleteStaticMapping clears the
 * attribute and then removes the interface, and does nothing when hasStaticMapping answers false.
 */
package com.lanvebex.plm.config.entity.itf;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * The static mapping services. A static mapping is the interface ConfigStaticMapping on the instance
 * connection, whose attribute ConfigStaticMapping.ProductConfiguration holds the physicalid of the
 * Product Configuration.
 */
public class StaticMappingServicesFactory {

    /**
     * The interface name is both the MQL argument for adding and removing the interface and the
     * key of the interface select in hasStaticMapping.
     */
    private static final String INTERFACE_STATIC_MAPPING = "ConfigStaticMapping";
    private static final String ATTRIBUTE_PRODUCT_CONFIGURATION = "ConfigStaticMapping.ProductConfiguration";

    public static IStaticMappingServices getStaticMappingServices() {
        return new StaticMappingServices();
    }

    private static final class StaticMappingServices implements IStaticMappingServices {

        @Override
        public void createStaticMapping(Context context, String instancePID, IConfigurationFilter configuration) throws Exception {
            // TraceIn is paired with the TraceOut in the finally block, so the trace nesting stays
            // balanced even when one of the CfgExceptions below is thrown.
            ConfigTrace.TraceIn("ConfigExpressionModeler", "createStaticMapping");
            try {
                // Checked before anything is written, so a second mapping is refused and the
                // existing attribute value is kept.
                if (hasStaticMapping(context, instancePID)) {
                    throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "The instance " + instancePID + " already has a static mapping");
                }
                // A null configuration gives a null physicalid and no select, so it falls into the
                // not-found error below rather than failing inside the query.
                String configurationPID = configuration == null ? null : configuration.getPhysicalId(context);
                // kindof accepts subtypes of Product Configuration as well; the select answers the
                // string TRUE or FALSE.
                BusinessObjectWithSelect row = configurationPID == null ? null : (BusinessObjectWithSelect) BusinessObject
                        .getSelectBusinessObjectData(context, new String[] { configurationPID }, StringList.create("type.kindof[Product Configuration]")).getElement(0);
                if (row == null || !"TRUE".equalsIgnoreCase(row.getSelectData("type.kindof[Product Configuration]"))) {
                    throw new CfgException(EnumCfgException.ErrorObjectNotFound, "No Product Configuration " + configurationPID + " to map the instance " + instancePID + " to");
                }
                // The interface is added before the attribute is set because the attribute belongs
                // to that interface and the connection only carries it once the interface is
                // present.
                MqlUtil.mqlCommand(context, "mod connection $1 add interface $2", new String[] { instancePID, INTERFACE_STATIC_MAPPING });
                MqlUtil.mqlCommand(context, "mod connection $1 $2 $3", new String[] { instancePID, ATTRIBUTE_PRODUCT_CONFIGURATION, configurationPID });
                ConfigTrace.Trace("ConfigExpressionModeler", "instance " + instancePID + " mapped to " + configurationPID);
            } finally {
                ConfigTrace.TraceOut("ConfigExpressionModeler");
            }
        }

        @Override
        public void deleteStaticMapping(Context context, String instancePID) throws Exception {
            if (hasStaticMapping(context, instancePID)) {
                // The attribute is emptied while the interface is still on the connection; the
                // interface is removed only after that.
                MqlUtil.mqlCommand(context, "mod connection $1 $2 $3", new String[] { instancePID, ATTRIBUTE_PRODUCT_CONFIGURATION, "" });
                MqlUtil.mqlCommand(context, "mod connection $1 remove interface $2", new String[] { instancePID, INTERFACE_STATIC_MAPPING });
            }
        }

        @Override
        public boolean hasStaticMapping(Context context, String instancePID) throws Exception {
            // The select answers TRUE when the connection carries the interface, and the
            // comparison below ignores case.
            String select = "interface[" + INTERFACE_STATIC_MAPPING + "]";
            RelationshipWithSelect row = (RelationshipWithSelect) Relationship.getSelectRelationshipData(context, new String[] { instancePID }, StringList.create(select)).getElement(0);
            return "TRUE".equalsIgnoreCase(row.getSelectData(select));
        }
    }
}
