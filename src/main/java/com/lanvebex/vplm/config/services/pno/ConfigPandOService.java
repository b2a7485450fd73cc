package com.lanvebex.vplm.config.services.pno;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import java.util.List;
import java.util.Set;
import matrix.db.Context;

/**
 * People and organisation rules of the configuration commands: which roles of the current user
 * (as the kernel assigns them) grant which commands.
 * <ul>
 * <li>read commands (GET_*): every role below;</li>
 * <li>authoring commands (SET_*, UNSET_*, INSERT_PRODUCT_CONFIGURATION, WORK_UNDER_*): the author roles;</li>
 * <li>bypassing the immutability checks of effectivities: the administrator roles only.</li>
 * </ul>
 * A user with none of these roles is granted nothing. A role may be written as a security
 * context ("ctx::VPLMCreator.Company.Project"): its role part counts.
 */
public class ConfigPandOService {

    private static final String LOGGER = "ConfigExpressionModeler";

    /** Roles that may only read effectivities. */
    static final Set<String> READER_ROLES = Set.of("VPLMViewer", "VPLMExperimenter");

    /** Roles that may read and author effectivities. */
    static final Set<String> AUTHOR_ROLES = Set.of("VPLMCreator", "VPLMProjectLeader", "VPLMProjectAdministrator", "VPLMAdmin");

    /** Roles that may skip the immutability checks. */
    static final Set<String> ADMIN_ROLES = Set.of("VPLMProjectAdministrator", "VPLMAdmin");

    /** Whether a role of the current user grants the command. */
    public static boolean IsOperationGrantedAccess(Context context, ConfigPandOService.CommandName command) {
        boolean read = command.name().startsWith("GET_");
        for (String role : roles(context)) {
            if (AUTHOR_ROLES.contains(role) || read && READER_ROLES.contains(role)) {
                ConfigTrace.Trace(LOGGER, "P&O: " + command + " granted to " + context.getUser() + " by the role " + role);
                return true;
            }
        }
        ConfigTrace.Trace(LOGGER, "P&O: " + command + " refused to " + context.getUser() + " (roles " + roles(context) + ")");
        return false;
    }

    /** Throws when no role of the current user grants the command. */
    public static void checkCfgOperationAccessGranted(Context context, ConfigPandOService.CommandName command) throws CfgUnauthorizedAccessException {
        if (!IsOperationGrantedAccess(context, command)) {
            throw new CfgUnauthorizedAccessException("The user " + context.getUser() + " is not authorized to perform " + command);
        }
    }

    /**
     * Whether the algorithm must run on these references and instances: false only for a user
     * whose role lets them skip it (an administrator), for any objects.
     */
    public static boolean mustExecuteAlgorithm(Context context, ConfigPandOService.AlgoName algorithm, List<String> referencePIDs, List<String> instancePIDs) {
        for (String role : roles(context)) {
            if (ADMIN_ROLES.contains(role)) {
                ConfigTrace.Trace(LOGGER, "P&O: " + algorithm + " skipped for " + context.getUser() + " (role " + role + ") on references "
                        + referencePIDs + " and instances " + instancePIDs);
                return false;
            }
        }
        return true;
    }

    /** The role names of the current user, security contexts reduced to their role. */
    private static List<String> roles(Context context) {
        return context.getRoles().stream().map(role -> {
            String name = role.startsWith("ctx::") ? role.substring(5) : role;
            return name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        }).toList();
    }

    public enum AlgoName {
        INST_CONTAIN_FROZEN_IMMUTABILITY_CHECKS, SET_EVOLUTION_IMMUTABILITY_CHECKS
    }

    public enum CommandName {
        GET_CONFIG_CHANGE, GET_EVOLUTION, GET_USED_CRITERIA, GET_VALUATED_DOMAINS, GET_VARIANT, INSERT_PRODUCT_CONFIGURATION, SET_EVOLUTION, SET_VARIANT, UNSET_EVOLUTION, UNSET_VARIANT, WORK_UNDER_CHANGE_CONFIGURED_ADD, WORK_UNDER_CHANGE_CONFIGURED_COPY_OR_PASTE, WORK_UNDER_CHANGE_CONFIGURED_CUT_OR_PASTE, WORK_UNDER_CHANGE_CONFIGURED_DELETE, WORK_UNDER_CHANGE_CONFIGURED_EVOLVE_INSTANCE, WORK_UNDER_CHANGE_CONFIGURED_EXTEND, WORK_UNDER_CHANGE_CONFIGURED_REPLACE, WORK_UNDER_EVOLUTION_CONFIGURED_ADD, WORK_UNDER_EVOLUTION_CONFIGURED_COPY_OR_PASTE, WORK_UNDER_EVOLUTION_CONFIGURED_CUT_OR_PASTE, WORK_UNDER_EVOLUTION_CONFIGURED_DELETE, WORK_UNDER_EVOLUTION_CONFIGURED_EVOLVE_INSTANCE, WORK_UNDER_EVOLUTION_CONFIGURED_EXTEND, WORK_UNDER_EVOLUTION_CONFIGURED_REPLACE
    }
}
