/*
 * Tests the static helpers of ConfigNavFilterableServices that work on domain arrays and on raw
 * effectivity XML, without any database access.
 */
package com.lanvebex.plm.config.expression.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import org.junit.jupiter.api.Test;

/** The domain rules of the unset and the criteria scan of effectivity XMLs. */
class ConfigNavFilterableServicesTest {

    /**
     * Short aliases for the evolution, variant and coupled change domains.
     */
    private static final CfgDomain EVOL = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, VAR = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT,
            CHANGE = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;

    @Test
    void unsettingEveryValuatedDomainDeletesTheEffectivityOtherwiseOnlyValuatedOnesAreUnset() throws Exception {
        // The first array holds the valuated domains and the second the domains asked to be unset.
        assertTrue(ConfigNavFilterableServices.areAllValuatedDomainsToBeUnset(new CfgDomain[] { EVOL }, new CfgDomain[] { EVOL }));
        assertFalse(ConfigNavFilterableServices.areAllValuatedDomainsToBeUnset(new CfgDomain[] { EVOL, VAR }, new CfgDomain[] { EVOL }));
        assertTrue(ConfigNavFilterableServices.areAllValuatedDomainsToBeUnset(new CfgDomain[] { CHANGE, EVOL, VAR }, new CfgDomain[] { CHANGE }),
                "the coupled domain stands for the whole effectivity");
        // {CHANGE, EVOL} with EVOL requested keeps only EVOL; in the next line, VAR is not
        // valuated, so nothing is left to unset.
        assertArrayEquals(new CfgDomain[] { EVOL }, ConfigNavFilterableServices.getListOfDomainsToUnset(new CfgDomain[] { CHANGE, EVOL }, new CfgDomain[] { EVOL }));
        assertArrayEquals(new CfgDomain[0], ConfigNavFilterableServices.getListOfDomainsToUnset(new CfgDomain[] { EVOL }, new CfgDomain[] { VAR }));
        // checkList refuses an array of two domains.
        assertEquals(EnumCfgException.ErrorTooManyDomains,
                assertThrows(CfgException.class, () -> ConfigNavFilterableServices.checkList(new CfgDomain[] { EVOL, VAR })).getCode());
    }

    @Test
    void criteriaAreFoundByTheTypeOfTheLeaves() {
        // The XML mixes single and double quotes, so detection has to accept both; criteria are
        // found from the Type attribute of Range and Single leaves.
        String xml = "<E><Expression><Context HolderName='Bike'><AND><Range Type='ProductState' FromName='V1'/>"
                + "<Single Type=\"ContextualDate\" Value=\"2020-01-01\"/></AND></Context></Expression></E>";
        assertTrue(ConfigNavFilterableServices.doesXMLContainCriteria(xml, Criteria.STATES));
        assertTrue(ConfigNavFilterableServices.doesXMLContainCriteria(xml, Criteria.CONTEXTUAL_DATE));
        assertFalse(ConfigNavFilterableServices.doesXMLContainCriteria(xml, Criteria.GLOBAL_DATE), "a contextual date is not a global date");
        assertFalse(ConfigNavFilterableServices.doesXMLContainCriteria(xml, Criteria.FEATURES));
        // A null XML yields false instead of an exception.
        assertFalse(ConfigNavFilterableServices.doesXMLContainCriteria(null, Criteria.STATES));
    }
}
