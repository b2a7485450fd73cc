/*
 * Callback telling, for a context, whether decoupling is activated.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

public interface IConfigDecouplingActivation {
    boolean isDecouplingActivated(Context context) throws Exception;
}
