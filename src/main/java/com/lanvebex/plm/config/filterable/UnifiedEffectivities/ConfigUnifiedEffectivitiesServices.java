package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.services.ConfigNavFilterableServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import java.util.Set;

import matrix.db.Context;

/**
 * This class contains some utilities around the Unified Effectivities Configuration structure
 */
public class ConfigUnifiedEffectivitiesServices
{
    /**
     * Check that the criteria used in the input XML are enabled on the effectivity parent reference
     * and collect the used criteria
     * @param context
     * @param inputXML
     * @param referenceData
     * @param ctx
     * @return True if the input XML contains a criteria other than Features
     * @throws Exception if a used criteria is not enabled
     */
    public boolean checkInputXMLForCriteria(Context context,String inputXML,ConfigUnifiedEffectivitiesReferenceData referenceData, Set<ConfigurationConstants.Criteria> ctx) throws Exception {

    	ConfigTrace.TraceIn("ConfigExpressionModeler","checkInputXMLForCriteria");

    	// Overwritten before every normal return. On an exception the method rethrows, so this
    	// initial true is never returned.
    	boolean isCriteriaEnabled = true;

    	try {
			// Removes every whitespace character, so "<a> b</a>" becomes "<a>b</a>". All seven
			// checks and the trace see this same string. A null inputXML throws here, before ctx
			// is touched.
			String inputXMLWithoutBlanks = inputXML.replaceAll("\\s","");

			ConfigTrace.Trace("ConfigExpressionModeler","XML to check, no blanks : " + inputXMLWithoutBlanks);

			// Checks run in this order, and the first criterion that is used but not enabled
			// throws, so only that one is reported. ctx is filled only after all seven checks
			// pass, so a failure leaves ctx unchanged.
			boolean isStatesUsed = checkSpecificCriteria(context,inputXMLWithoutBlanks,referenceData,Criteria.STATES,"States");
			boolean isXRevisionsUsed = checkSpecificCriteria(context,inputXMLWithoutBlanks,referenceData,Criteria.XREVISIONS,"xRevisions");
			boolean isFeaturesUsed = checkSpecificCriteria(context,inputXMLWithoutBlanks,referenceData,Criteria.FEATURES,"Features");
			boolean isManufacturingPlansUsed = checkSpecificCriteria(context,inputXMLWithoutBlanks,referenceData,Criteria.MANUFACTURING_PLANS,"Manufacturing Plans");
			boolean isUnitsUsed = checkSpecificCriteria(context,inputXMLWithoutBlanks,referenceData,Criteria.UNITS,"Units");
			// checkSpecificCriteria has no label branch for "Contextual Dates", so its error
			// message uses the Date label.
			boolean isContextualDatesUsed = checkSpecificCriteria(context,inputXMLWithoutBlanks,referenceData,Criteria.CONTEXTUAL_DATE,"Contextual Dates");
			boolean isMilestonesUsed = checkSpecificCriteria(context,inputXMLWithoutBlanks,referenceData,Criteria.MILESTONE,"Milestones");

			// Features are collected below but do not count in the result
			isCriteriaEnabled = isStatesUsed
					|| isXRevisionsUsed
					|| isManufacturingPlansUsed
					|| isUnitsUsed
					|| isContextualDatesUsed
					|| isMilestonesUsed;

			// ctx is a Set, so adding a criterion that is already present does not duplicate it.
			if(isStatesUsed)
			{
				ctx.add(Criteria.STATES);
			}
			if(isXRevisionsUsed)
			{
				ctx.add(Criteria.XREVISIONS);
			}
			if(isFeaturesUsed)
			{
				ctx.add(Criteria.FEATURES);
			}					
			if(isManufacturingPlansUsed)
			{
				ctx.add(Criteria.MANUFACTURING_PLANS);
			}
			if(isUnitsUsed)
			{
				ctx.add(Criteria.UNITS);
			}
			if(isContextualDatesUsed)
			{
				ctx.add(Criteria.CONTEXTUAL_DATE);
			}
			if(isMilestonesUsed)
			{
				ctx.add(Criteria.MILESTONE);
			}

		
		} catch (Exception e) {
			// Closes the trace opened at entry, then rethrows the original exception unchanged.
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

    	ConfigTrace.TraceOut("ConfigExpressionModeler");
		return isCriteriaEnabled;
    }

    /**
     * Check if the specific criteria is used and enabled on the effectivity parent
     * @param context
     * @param criteria
     * @param critName
     * @return True if the criteria is used (and enabled)
     * @throws Exception if the criteria is used but not enabled
     */
    private boolean checkSpecificCriteria(Context context, String inputXML, ConfigUnifiedEffectivitiesReferenceData ueRefData, Criteria criteria,String critName) throws Exception {

    	boolean critUsed = false;

    	if(ConfigNavFilterableServices.doesXMLContainCriteria(inputXML, criteria)){

			critUsed = true;
			ConfigTrace.Trace("ConfigExpressionModeler","The input XML contains " + critName + " criteria, checking if it enabled on the parent reference");

			// Enablement is looked up only for criteria the XML uses. A disabled criterion that is
			// not used passes.
			if(!ueRefData.isCriteriaEnabled(context,criteria)){

				String sApp="EffectivityStringResource";

                // Default label: any critName not matched below, such as "Contextual Dates", keeps
                // it. Matches are exact and case-sensitive, so callers must pass these spellings.
                String sCrite = "Effectivity.EffectivityType.Date";
                if (critName.equals("States")) {
                    sCrite = "Effectivity.EffectivityType.Products";
                } else if (critName.equals("xRevisions")) {
                    sCrite = "Effectivity.EffectivityType.xVersions";
                } else if (critName.equals("Features")) {
                    sCrite = "Effectivity.EffectivityType.FeatureOption";
                } else if (critName.equals("Manufacturing Plans")) {
                    sCrite = "Effectivity.EffectivityType.ManufacturingPlans";
                } else if (critName.equals("Units")) {
                    sCrite = "Effectivity.EffectivityType.Unit";
                } else if (critName.equals("Milestones")) {
                    sCrite = "Effectivity.EffectivityType.Milestone";
                }
				
				// Build complete message : start text, criterion name, end text
                String startMessage = EnoviaResourceBundle.getProperty(context, sApp, context.getLocale(), "Effectivity.Error.StartCriteria");
                String critLabel = EnoviaResourceBundle.getProperty(context, sApp, context.getLocale(), sCrite);
                String endMessage = EnoviaResourceBundle.getProperty(context, sApp, context.getLocale(), "Effectivity.Error.EndCriteria");

                ConfigTrace.Trace("ConfigExpressionModeler","The input XML contains " + critName + " but this criteria is not enabled");
                // The message is start text, criterion label and end text joined by single spaces.
                throw new CfgException(EnumCfgException.ErrorCriteriaNotEnabled, startMessage + " " + critLabel + " " + endMessage);
			}
		}

    	// False only when the XML does not contain the criterion.
    	return critUsed;

    }

}
