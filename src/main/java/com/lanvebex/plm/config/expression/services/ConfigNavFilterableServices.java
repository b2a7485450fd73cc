/*
 * Provides static helpers that compare domain arrays (which valuated domains an unset touches,
 * whether it clears all of them) and detect criterion kinds in an effectivity XML by scanning its
 * Type attributes. The instance method checkForEnabledCriteria uses that detection to reject XMLs
 * whose criterion kinds are not enabled on the reference. It records the kinds already accepted,
 * per reference, in a map the caller supplies, so later calls for the same reference skip those
 * kinds.
 */
package com.lanvebex.plm.config.expression.services;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import matrix.db.Context;

/** Checks on effectivity XMLs and on the domains of effectivities. */
public class ConfigNavFilterableServices {

    private static final String LOGGER = "ConfigExpressionModeler";

    /** The criterion kind of each leaf Type of the expression XML. */
    private static final Map<String, Criteria> CRITERIA_OF_TYPES = Map.of("ProductState", Criteria.STATES, "xRevision", Criteria.XREVISIONS,
            "Option", Criteria.FEATURES, "ManufacturingPlan", Criteria.MANUFACTURING_PLANS, "Unit", Criteria.UNITS, "Date", Criteria.GLOBAL_DATE,
            "ContextualDate", Criteria.CONTEXTUAL_DATE, "Milestone", Criteria.MILESTONE);

    /**
     * Matches Type="X" or Type='X' with optional spaces around '=' and a value made of letters
     * only. For example, Type = 'Unit' captures Unit.
     */
    private static final Pattern TYPE_ATTRIBUTE = Pattern.compile("Type\\s*=\\s*[\"']([A-Za-z]+)[\"']");

    public ConfigNavFilterableServices() { }

    /** True when every valuated domain is among those to unset (CONFIG_CHANGE stands for every domain). */
    public static boolean areAllValuatedDomainsToBeUnset(CfgDomain[] valuatedDomains, CfgDomain[] domainsToUnset) {
        List<CfgDomain> toUnset = Arrays.asList(domainsToUnset);
        // CONFIG_CHANGE short-circuits to true, whatever is valuated.
        if (toUnset.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE)) {
            return true;
        }
        // An empty valuatedDomains gives true. Example: valuated [A, B] with toUnset [A] gives
        // false.
        return toUnset.containsAll(Arrays.asList(valuatedDomains));
    }

    /** Only one domain may be unset at a time. */
    public static void checkList(CfgDomain[] domains) throws CfgException {
        // Null or empty raises ErrorInputParameter and two or more raise ErrorTooManyDomains, so
        // only a single-element array passes.
        if (domains == null || domains.length == 0) {
            throw new CfgException(EnumCfgException.ErrorInputParameter, "No domain given");
        }
        if (domains.length > 1) {
            throw new CfgException(EnumCfgException.ErrorTooManyDomains, "Only one domain can be given, not " + domains.length);
        }
    }

    public static void displayListOfDomains(CfgDomain[] domains) {
        // Writes one indented trace line per domain. A null array throws NullPointerException in
        // the loop.
        for (CfgDomain domain : domains) {
            ConfigTrace.Trace(LOGGER, "    " + domain);
        }
    }

    /** Whether the XML uses criteria of that kind (a leaf with the matching Type). */
    public static boolean doesXMLContainCriteria(String xml, Criteria criteria) {
        // A null XML counts as using no criteria and is not scanned.
        if (xml == null) {
            return false;
        }
        Matcher type = TYPE_ATTRIBUTE.matcher(xml);
        // Every Type attribute in the document is checked, and the method returns at the first one
        // whose kind matches.
        while (type.find()) {
            if (CRITERIA_OF_TYPES.get(type.group(1)) == criteria) {
                return true;
            }
        }
        return false;
    }

    /** The domains to unset that the effectivity valuates. */
    public static CfgDomain[] getListOfDomainsToUnset(CfgDomain[] valuatedDomains, CfgDomain[] domainsToUnset) {
        // Keeps the order of domainsToUnset and drops duplicates. Unlike
        // areAllValuatedDomainsToBeUnset, it does not expand CONFIG_CHANGE. Example: valuated [A,
        // B] with toUnset [B, C, B] gives [B].
        List<CfgDomain> valuated = Arrays.asList(valuatedDomains);
        List<CfgDomain> result = new ArrayList<>();
        for (CfgDomain domain : domainsToUnset) {
            if (valuated.contains(domain) && !result.contains(domain)) {
                result.add(domain);
            }
        }
        return result.toArray(new CfgDomain[0]);
    }

    /**
     * Every criterion kind the XMLs use must be enabled on the reference; throws otherwise.
     *
     * @param checkedCriteria per reference id, the criteria already found enabled (comma-separated), read and filled here
     */
    public void checkForEnabledCriteria(Context context, String referenceId, IConfiguredEntity reference, CfgExpressionDomain[] expressions,
            HashMap checkedCriteria) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "checkForEnabledCriteria");
        try {
            // Holds criterion enum names. The LinkedHashSet keeps insertion order, so the string
            // written back lists known kinds first.
            Set<String> enabled = new LinkedHashSet<>();
            Object alreadyChecked = checkedCriteria == null ? null : checkedCriteria.get(referenceId);
            // The cached value is a comma-separated list of names. An empty string is ignored so
            // that split does not add "".
            if (alreadyChecked != null && !alreadyChecked.toString().isEmpty()) {
                enabled.addAll(Arrays.asList(alreadyChecked.toString().split(",")));
            }
            for (CfgExpressionDomain expression : expressions) {
                for (Criteria criterion : Criteria.values()) {
                    // Kinds already known to be enabled skip both the XML scan and
                    // isCriteriaEnabled. Kinds absent from the XML are never checked on the
                    // reference.
                    if (enabled.contains(criterion.name()) || !doesXMLContainCriteria(expression.XMLExpression, criterion)) {
                        continue;
                    }
                    // A null reference fails as soon as the XML uses any kind that is not cached.
                    if (reference == null || !reference.isCriteriaEnabled(context, criterion)) {
                        ConfigTrace.Trace(LOGGER, "The criterion " + criterion + " is used but not enabled on the reference " + referenceId);
                        throw new CfgException(EnumCfgException.ErrorCriteriaNotEnabled,
                                "The input XML contains " + criterion + " criteria but this criteria is not enabled on the reference " + referenceId);
                    }
                    enabled.add(criterion.name());
                }
            }
            if (checkedCriteria != null) {
                // Writes back the union of cached and newly confirmed kinds, for example
                // "FEATURES,UNITS". A throw skips this step, so nothing from a failed check is
                // cached.
                checkedCriteria.put(referenceId, String.join(",", enabled));
            }
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }
}
