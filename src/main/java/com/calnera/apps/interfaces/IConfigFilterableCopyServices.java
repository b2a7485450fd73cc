package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

/** Copies the effectivities of instances onto paired instances. */
public interface IConfigFilterableCopyServices {

    Map<String, String> copyEffectivities(Context context, TypeOfCopy typeOfCopy, List<INavBusConnection> listOfSourceInstances, List<INavBusConnection> listOfTargetInstances) throws Exception;

    /** Why the effectivities are copied. */
    enum TypeOfCopy {
        COPY, CUT
    }
}
