/*
 * Checks ConfigInfraDicoAccess.isKindOfType against the kernel schema. Type and relationship names
 * count as kinds of their parents, and an unrelated pair does not. The physicalid of a freshly
 * added Model is refused, although the type name Model passes.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.domain.util.MqlUtil;
import java.util.UUID;
import matrix.db.Context;
import org.junit.jupiter.api.Test;

/** Kinds of types: the dump readers stop at the first type name and never at an id. */
class ConfigInfraDicoAccessTest {

    private final Context ctx = new Context("DicoUser", "VPLMCreator");

    @Test
    void typeAndRelationshipNamesAreKindsButIdsAreNot() throws Exception {
        assertTrue(ConfigInfraDicoAccess.isKindOfType(ctx, "Hardware Product", "Products"));
        assertTrue(ConfigInfraDicoAccess.isKindOfType(ctx, "VPMInstance", "PLMInstance"));
        assertFalse(ConfigInfraDicoAccess.isKindOfType(ctx, "EBOM", "VPMInstance"));
        // Each run adds a Model under a random name, so reruns do not collide; with one select and
        // "dump |", the output is just the new object's physicalid.
        String modelPid = MqlUtil.mqlCommand(ctx, "add bus $1 $2 $3 select $4 dump $5", "Model", "M" + UUID.randomUUID(), "A", "physicalid", "|");
        assertTrue(ConfigInfraDicoAccess.isKindOfType(ctx, "Model", "Model"));
        assertFalse(ConfigInfraDicoAccess.isKindOfType(ctx, modelPid, "Model"));
    }
}
