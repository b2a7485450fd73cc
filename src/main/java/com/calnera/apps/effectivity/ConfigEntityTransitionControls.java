/*
 * Decides whether the reference whose physical id is args[0] can evolve, returning 1 for yes and 0
 * for no. A reference that cannot be built as a configured entity returns 0, and a null structure
 * type throws. For IRPC structures and types with configured references activated, the answer
 * comes from the enabled criteria. Any other structure can evolve only when it is configured as
 * evolution.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfiguredReferenceServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.calnera.vplm.teamengineeringparameter.itf.ITeamEngineeringTransitionControls;

import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** Implementation of static transition controls */
public class ConfigEntityTransitionControls implements ITeamEngineeringTransitionControls {

	/**
	 * args must hold at least one element, or reading args[0] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int runTransitionControl(final Context ctx, final String[] args) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "runTransitionControl");
		
		//let's assume a not evolvable structure by default
		final String idReference = args[0];
		// Stays 0 on every path that does not set it to 1 below.
		int canEvolve = 0;

		ConfigTrace.Trace("ConfigExpressionModeler", "Reference physical id : " + idReference);

		IConfiguredEntity entity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx).CreateConfiguredEntity(ctx, idReference);
		
		// A null entity means the reference is not configured, so it cannot evolve.
		if(entity == null) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The entity is null, hence it is not configured");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return 0;
		} else if(entity.getStructureType() == null) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The structure type of the product created from the input : " + idReference +" is null");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new MatrixException("The structure type of the product is null");
		} else if(IConfiguredEntity.StructureType.IRPC.equals(entity.getStructureType()) ||
				ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(ctx, entity.getType())) {
			
			//re-check the context before the transition control
			if(entity.isAnyCriteriaEnabled(ctx) == false) {
				// With no criterion enabled at all, the structure cannot evolve.
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return 0;
			}
			
			//release transition control should detect that the structure is evolution when : is Evolution and is variant
			//static approach approximation - any evolution axis enabled means "is evolution"
			final List<Criteria> checkedCriteria = Arrays.asList( Criteria.CONTEXTUAL_DATE
																, Criteria.MANUFACTURING_PLANS
																, Criteria.MILESTONE
																, Criteria.STATES
																, Criteria.UNITS);
			boolean isEvolution = false;
			// The loop stops at the first enabled evolution criterion. For example, if only
			// MILESTONE is enabled, CONTEXTUAL_DATE and MANUFACTURING_PLANS are checked, MILESTONE
			// sets isEvolution, and the loop ends before STATES.
			for(int i = 0; i < checkedCriteria.size() && isEvolution == false; ++i) {
				final Criteria criterion = checkedCriteria.get(i);
				isEvolution = entity.isCriteriaEnabled(ctx, criterion);
			}
			
			ConfigTrace.Trace("ConfigExpressionModeler", "is Evolution : " + isEvolution);
			final boolean isVariant = entity.isCriteriaEnabled(ctx, Criteria.FEATURES);
			ConfigTrace.Trace("ConfigExpressionModeler", "is Variant : " + isVariant);
			// Evolution plus variant gives 1, variant alone gives 0, and evolution alone gives 1.
			// With neither enabled, the default of 0 stands, so the result equals isEvolution.
			if(isEvolution && isVariant) {
				canEvolve = 1;
			}
			else if(isVariant) {
				canEvolve = 0; 
			}
			else if (isEvolution) {
				canEvolve = 1;
			}
		} else if(entity.isConfiguredAsEvolution(ctx)) {
			//other structures evolve only when configured as evolution
			canEvolve = 1;
		}
		// The early returns trace out on their own, so this closes the trace for every path that
		// reaches the end.
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return canEvolve;
	}
}
