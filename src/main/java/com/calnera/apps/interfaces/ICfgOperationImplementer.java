package com.calnera.apps.interfaces;

import java.util.Map;
import java.util.Optional;

public interface ICfgOperationImplementer {
    ConfiguredOperationGlobalResult execute() throws Exception;

    class ConfigChangeLogDefinition {
    }

    class ConfiguredOperationGlobalResult {
        public Map<String,ICfgOperationImplementer.ConfiguredOperationResult> results;
        public ConfiguredOperationGlobalResult(String arg0) { }
        public ConfiguredOperationGlobalResult(String arg0, Map arg1) { }
    }

    class ConfiguredOperationInstanceResult {
    }

    class ConfiguredOperationResult {
        public Optional<String> details;
        public String instancePID;
        public ICfgOperationImplementer.ConfiguredOperationStatus instanceStatus;
        public Optional<ICfgOperationImplementer.ConfiguredOperationResult> newInstanceCreatedResult;
        public ConfiguredOperationResult(String arg0, ICfgOperationImplementer.ConfiguredOperationStatus arg1) { }
        public ConfiguredOperationResult(String arg0, ICfgOperationImplementer.ConfiguredOperationStatus arg1, Optional<String> arg2) { }
    }

    enum ConfiguredOperationStatus {
        NOT_AVAILABLE, NEED_PHYSICAL_OP, CONFIGURED, UNALTERED
    }
}
