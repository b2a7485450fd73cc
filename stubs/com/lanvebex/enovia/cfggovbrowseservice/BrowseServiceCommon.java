/*
 * Stand-in for the configuration-governance browse service: the states of a policy of the in-memory kernel,
 * named by their symbolic names. The configuration modeler reaches it by reflection (ConfigNavVariantServices)
 * to know the Model Version states that count as frozen (policy_Product from state_Review on).
 */
package com.lanvebex.enovia.cfggovbrowseservice;

import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import matrix.db.Context;
import matrix.util.StringList;

public class BrowseServiceCommon {

    /** The states of the policy from the given state on, in lifecycle order; includeState keeps the given state itself. */
    public static StringList getPolicyStates(Context context, String symbolicPolicy, String symbolicState, boolean includeState) throws Exception {
        String state = PropertyUtil.getSchemaProperty(context, symbolicState);
        StringList states = new StringList();
        boolean reached = false;
        for (String current : MqlUtil.mqlCommand(context, "print policy $1 select state dump $2", PropertyUtil.getSchemaProperty(context, symbolicPolicy), "|").split("\\|")) {
            if (current.equals(state)) {
                reached = true;
                if (!includeState)
                    continue;
            }
            if (reached)
                states.add(current);
        }
        return states;
    }
}
