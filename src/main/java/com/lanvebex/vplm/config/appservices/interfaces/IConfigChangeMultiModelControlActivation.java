/*
 * Callback telling, for a context, whether multi-model change control is on.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

public interface IConfigChangeMultiModelControlActivation {
    boolean hasChangeControl(Context context) throws Exception;
}
