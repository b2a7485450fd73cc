/*
 * Checks ConfigPandOService's rule table with contexts built from a user and a role string. A
 * viewer role may run read commands, but each write command listed makes the check throw
 * CfgUnauthorizedAccessException. A creator role written in ctx:: form may write, and the Guest
 * role is refused a read. Rights follow the user pushed onto a context, and the admin context
 * skips an immutability check algorithm that a creator must run.
 */
package com.lanvebex.vplm.config.services.pno;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.domain.util.ContextUtil;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.AlgoName;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import java.util.List;
import matrix.db.Context;
import org.junit.jupiter.api.Test;

/** The P&O rule table: which roles of the current user grant which configuration commands. */
class ConfigPandOServiceTest {

    @Test
    void readOnlyRoleMayReadButNotWrite() {
        Context viewer = new Context("PnoViewer", "VPLMViewer");
        // IsOperationGrantedAccess answers with a boolean, while checkCfgOperationAccessGranted
        // throws on refusal; the tests use both forms.
        assertTrue(ConfigPandOService.IsOperationGrantedAccess(viewer, CommandName.GET_EVOLUTION));
        assertDoesNotThrow(() -> ConfigPandOService.checkCfgOperationAccessGranted(viewer, CommandName.GET_VARIANT));
        for (CommandName write : List.of(CommandName.SET_VARIANT, CommandName.UNSET_EVOLUTION, CommandName.INSERT_PRODUCT_CONFIGURATION,
                CommandName.WORK_UNDER_CHANGE_CONFIGURED_DELETE)) {
            // The command name is the assertion message, so a failure names the write command that
            // was let through.
            assertThrows(CfgUnauthorizedAccessException.class, () -> ConfigPandOService.checkCfgOperationAccessGranted(viewer, write), write.name());
        }
    }

    @Test
    void authorRoleMayWriteUnknownRoleNothing() {
        // The role sits inside a full ctx:: security context string, and the test expects it still
        // to grant write commands.
        Context author = new Context("PnoAuthor", "ctx::VPLMCreator.Company.Default");
        assertDoesNotThrow(() -> ConfigPandOService.checkCfgOperationAccessGranted(author, CommandName.SET_EVOLUTION));
        assertDoesNotThrow(() -> ConfigPandOService.checkCfgOperationAccessGranted(author, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_ADD));
        Context stranger = new Context("PnoStranger", "Guest");
        assertFalse(ConfigPandOService.IsOperationGrantedAccess(stranger, CommandName.GET_EVOLUTION));
    }

    @Test
    void rolesAreThoseOfThePushedUser() throws Exception {
        Context author = new Context("PnoAuthor2", "VPLMProjectLeader");
        // This viewer context is not kept; only its user name is pushed below.
        new Context("PnoViewer2", "VPLMViewer");
        // While PnoViewer2 is pushed, the project leader's context is refused SET_VARIANT; after
        // the pop, the leader's own role grants it again.
        ContextUtil.pushContext(author, "PnoViewer2", "", "");
        assertFalse(ConfigPandOService.IsOperationGrantedAccess(author, CommandName.SET_VARIANT));
        ContextUtil.popContext(author);
        assertTrue(ConfigPandOService.IsOperationGrantedAccess(author, CommandName.SET_VARIANT));
    }

    @Test
    void onlyAdministratorsSkipImmutabilityChecks() {
        // Each call fills one of the two lists and passes null for the other; the admin is told to
        // skip the evolution check, and the creator to run the frozen-instance check.
        assertFalse(ConfigPandOService.mustExecuteAlgorithm(new Context("PnoAdmin", "VPLMAdmin"), AlgoName.SET_EVOLUTION_IMMUTABILITY_CHECKS, List.of("R"), null));
        assertTrue(ConfigPandOService.mustExecuteAlgorithm(new Context("PnoAuthor3", "VPLMCreator"), AlgoName.INST_CONTAIN_FROZEN_IMMUTABILITY_CHECKS, null, List.of("I")));
    }
}
