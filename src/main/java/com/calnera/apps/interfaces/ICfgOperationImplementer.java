package com.calnera.apps.interfaces;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** One configured operation (add, delete, evolve, replace, reparent, extend) on a list of instances. */
public interface ICfgOperationImplementer {

    ConfiguredOperationGlobalResult execute() throws Exception;

    enum ConfiguredOperationStatus {
        CONFIGURED, NEED_PHYSICAL_OP, UNALTERED, NOT_AVAILABLE
    }

    /** The outcome of the operation on one instance. */
    class ConfiguredOperationResult {
        public String instancePID;
        public ConfiguredOperationStatus instanceStatus;
        public Optional<String> details;
        /** The result of the operation on the instance created from this one, if any. */
        public Optional<ConfiguredOperationResult> newInstanceCreatedResult = Optional.empty();

        public ConfiguredOperationResult(String instancePID, ConfiguredOperationStatus instanceStatus) {
            this(instancePID, instanceStatus, Optional.empty());
        }

        public ConfiguredOperationResult(String instancePID, ConfiguredOperationStatus instanceStatus, Optional<String> details) {
            this.instancePID = instancePID;
            this.instanceStatus = instanceStatus;
            this.details = details;
        }

        @Override
        public String toString() {
            return instancePID + ": " + instanceStatus + details.map(d -> " (" + d + ")").orElse("")
                    + newInstanceCreatedResult.map(r -> " -> new instance " + r).orElse("");
        }
    }

    /** The outcome of the operation, per instance. */
    class ConfiguredOperationGlobalResult {
        public final String operationName;
        public Map<String, ConfiguredOperationResult> results;

        public ConfiguredOperationGlobalResult(String operationName) {
            this(operationName, new HashMap<String, ConfiguredOperationResult>());
        }

        @SuppressWarnings("unchecked")
        public ConfiguredOperationGlobalResult(String operationName, Map results) {
            this.operationName = operationName;
            this.results = results;
        }

        @Override
        public String toString() {
            return operationName + " " + results.values();
        }
    }
}
