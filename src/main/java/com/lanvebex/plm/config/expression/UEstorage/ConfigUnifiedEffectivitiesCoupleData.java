package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import java.util.ArrayList;

/**
 * One couple of a unified effectivity: a UnifiedEffectivityInfo connection from the instance connection
 * to itself, identified by its EvolutionVariantCoupleIdentifier. Its UnifiedEvolutionEffectivity interface
 * carries the evolution part (binary, ordered criteria, evolution context = xRevision family or model) and
 * its UnifiedVariantEffectivity interface the variant part (binary, ordered criteria, model).
 */
public class ConfigUnifiedEffectivitiesCoupleData {

    private final String relPID;
    private final String modelPID;
    private final String xRevisionFamilyPID;
    private final String coupleID;
    private final String evolutionBinary;
    private final String variantBinary;
    private final String evolutionCriteria;
    private final String variantCriteria;

    /** The criteria are comma-separated lists of physicalids. */
    public ConfigUnifiedEffectivitiesCoupleData(String relPID, String modelPID, String xRevisionFamilyPID, String coupleID,
            String evolutionBinary, String variantBinary, String evolutionCriteria, String variantCriteria) {
        this.relPID = relPID;
        this.modelPID = modelPID;
        this.xRevisionFamilyPID = xRevisionFamilyPID;
        this.coupleID = coupleID;
        this.evolutionBinary = evolutionBinary;
        this.variantBinary = variantBinary;
        this.evolutionCriteria = evolutionCriteria;
        this.variantCriteria = variantCriteria;
    }

    /** The parts of the couple in the domain, or null when it has none there. */
    public IConfigEngineEffectivityServices.ExpressionData getBinaries(ConfigUnifiedEffectivitiesCoupleData.DomainToProcess domain) {
        boolean evolution = domain != DomainToProcess.VariantDomain && isSet(evolutionBinary);
        boolean variant = domain != DomainToProcess.EvolutionDomain && isSet(variantBinary);
        if (!evolution && !variant) return null;
        IConfigEngineEffectivityServices.ExpressionData data = new IConfigEngineEffectivityServices.ExpressionData();
        data.coupleID = coupleID;
        data.modelPID = modelPID;
        data.xRevisionFamilyPID = xRevisionFamilyPID;
        if (evolution) {
            data.evolutionExpressionBinary = evolutionBinary;
            data.evolution_listOfOrderedCriteriaUUID = split(evolutionCriteria);
        }
        if (variant) {
            data.variantExpressionBinary = variantBinary;
            data.variant_listOfOrderedCriteriaUUID = split(variantCriteria);
        }
        return data;
    }

    String getRelPID() {
        return relPID;
    }

    @Override
    public String toString() {
        return "couple " + coupleID + " (rel " + relPID + ") model " + modelPID + " xRevision family " + xRevisionFamilyPID
                + " | evolution " + evolutionBinary + " [" + evolutionCriteria + "] | variant " + variantBinary + " [" + variantCriteria + "]";
    }

    static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }

    /** The values of a comma-separated list, empty ones left out. */
    static ArrayList<String> split(String values) {
        ArrayList<String> list = new ArrayList<>();
        if (values == null) return list;
        for (String v : values.split(",")) {
            if (!v.trim().isEmpty()) list.add(v.trim());
        }
        return list;
    }

    static String join(java.util.Collection<String> values) {
        return values == null ? "" : String.join(",", values);
    }

    public enum DomainToProcess {
        VariantDomain, EvolutionDomain, BothDomains
    }
}
