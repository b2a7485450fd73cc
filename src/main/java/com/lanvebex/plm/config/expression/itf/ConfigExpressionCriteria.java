/*
 * Holds one criterion as an immutable value. Only its type has a getter; the name, revision and
 * physical id are read only by toString.
 */
package com.lanvebex.plm.config.expression.itf;

/** A criterion used by an effectivity (a model, model version, feature, option, milestone, plan ...). */
public class ConfigExpressionCriteria {
    private final String type;
    private final String name;
    private final String revision;
    private final String physicalId;

    public ConfigExpressionCriteria(String type, String name, String revision, String physicalId) {
        this.type = type;
        this.name = name;
        this.revision = revision;
        this.physicalId = physicalId;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Example: type "Model", name "M1", no revision, id "p1" gives "Model M1 (p1)". With
        // revision "A" it gives "Model M1 A (p1)".
        return type + " " + name + (revision == null || revision.isEmpty() ? "" : " " + revision) + " (" + physicalId + ")";
    }
}
