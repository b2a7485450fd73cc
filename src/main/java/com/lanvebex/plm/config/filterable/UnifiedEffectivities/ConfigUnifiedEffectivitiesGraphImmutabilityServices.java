package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/***
 * This class provides some utilities to help Sourcing to enforce the immutability of effectivity data when performing write operations
 *
 */
public class ConfigUnifiedEffectivitiesGraphImmutabilityServices {
	/**
	 * Same trace category as ConfigUnifiedEffectivitiesRead, so the traces of both classes appear
	 * under one name.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";

	/**
	 * Name of the FCv1 supporting the 4 FCv2
	 */
	private static final String frozenFilterInterfaceName = "CfgPreComputedInformation";

	/**
	 * FCv2 name of the frozen information for Model Versions
	 */
	private static final String frozenFilterForMVName = "Frozen Model Version FCB";
	
	/**
	 * FCv2 name of the frozen information for Manufacturing Plans
	 */
	private static final String frozenFilterForMPName = "Frozen Manufacturing Plan FCB";
	
	/**
	 * FCv2 name of the frozen information for Units (maturity of EndItem related)
	 */
	private static final String frozenFilterForUnitName = "Frozen Unit FCB";
	
	/**
	 * FCv2 name of the frozen information for xRevisions
	 */
	private static final String frozenFilterForxRevisionName = xRevisionStrings.FrozenxRevisionFCBRead;
	
	/**
	 * FCv2 name as stored on StartedFromData of the frozen information for Model Versions
	 */
	private static final String frozenFilterForMVAttribute = frozenFilterInterfaceName+"."+frozenFilterForMVName;
	
	/**
	 * FCv2 name as stored on StartedFromData of the frozen information for Manufacturing Plans
	 */
	private static final String frozenFilterForMPAttribute = frozenFilterInterfaceName+"."+frozenFilterForMPName;
	
	/**
	 * FCv2 name as stored on StartedFromData of the frozen information for Units (maturity of EndItem related)
	 */
	private static final String frozenFilterForUnitAttribute = frozenFilterInterfaceName+"."+frozenFilterForUnitName;
	
	/**
	 * FCv2 name as stored on StartedFromData of the frozen information for xRevision
	 */
	private static final String frozenFilterForxRevisionAttribute = frozenFilterForxRevisionName;
	
	/**
	 * The string value set by the Provider service when access to data is denied
	 */
	private static final String DENIED = "#DENIED!";
	
	/**
	 * This method is here to help Sourcing customer to check whether a filterable data is denied or not, when writing (therefore, only on filter freeze criterion attribute) for an evolution, a variant or an evolution-variant couple in the context of filterable graph. <br>
	 * That information arrives as a model PID as key, and as a string list of 4 filter freeze criterion attribute values (MV, MP, Units, xRevision), and tells whether that model can be modified or not, giving the EU filter hiding status on the model related.
	 * Only the MV, MP and Units values are checked for denial; the xRevision value must only be present.
	 * 
	 * Note that this method can be called by Sourcing by providing several models
	 * 
	 * @param modelPIDs a map of model PID as key, and string list of 4 model filter freeze criterion attributes (FCv2) as value
	 * @return true if at least on filter used to model the input filterable is denied, false otherwise
	 */
	public static boolean isAnyFilterFrozenCriteriaDenied (Map<String, List<String>> modelPIDs) {
		ConfigTrace.TraceIn(LOGGER, "isAnyFilterFrozenCriteriaDenied");
		
		// A null map fails at once. An empty map returns false without any check.
		Objects.requireNonNull(modelPIDs);

		// Stays false unless an MV, MP or Units value matches DENIED.
		boolean snapshot = false;
		
		Iterator <Map.Entry <String,List<String>>> modelPIDsIter = modelPIDs.entrySet().iterator();
		while (modelPIDsIter.hasNext()) {
			Map.Entry <String,List<String>> current = modelPIDsIter.next();
			
			// Each value list must hold at least 4 entries, in the order MV, MP, Units, xRevision,
			// as built by getFiltersFrozenCriteriaForModels. A shorter list throws
			// IndexOutOfBoundsException and a null list throws NullPointerException.
			String mvForEvol = current.getValue().get(0);
			String mpForEvol = current.getValue().get(1);
			String unitsForEvol = current.getValue().get(2);
			String xRevForEvol = current.getValue().get(3);
			// All four values are checked for null before any denial test, so a null xRevision
			// value fails the call even when the MV value of the same entry is denied.
			Objects.requireNonNull(mvForEvol);
			Objects.requireNonNull(mpForEvol);
			Objects.requireNonNull(unitsForEvol);
			Objects.requireNonNull(xRevForEvol);
			
			// The match ignores case, so "#denied!" also counts. The first denied value ends the
			// loop, so later entries are never checked for size or null values.
			if (mvForEvol.equalsIgnoreCase(ConfigUnifiedEffectivitiesGraphImmutabilityServices.DENIED)) {
				snapshot = true;
				break;
			} 
			
			if (mpForEvol.equalsIgnoreCase(ConfigUnifiedEffectivitiesGraphImmutabilityServices.DENIED)) {
				snapshot = true;
				break;
			}
			
			if (unitsForEvol.equalsIgnoreCase(ConfigUnifiedEffectivitiesGraphImmutabilityServices.DENIED)) {
				snapshot = true;
				break;
			}
		}
		
		ConfigTrace.Trace(LOGGER, "Any filter denied? " + snapshot);
		ConfigTrace.TraceOut(LOGGER);
		return snapshot;
		
	}

	/**
	 * A Freezable filter can be frozen or not. To do so, Sourcing create a filter which can be used by this filter. When the filterable valuation is set to its default state, the filterable data can be modified. <br>
	 * This method retrieves, for the input IDs, the 4 filter value related to the filter name stored on the business object as one of the FCv2 attribute of that object.
	 * It returns a map containing, as key the input model PID and as value, the string list (considered as ordered) of the filter Freeze criterion attribute FCv2.
	 * 
	 * When the data of some input models cannot be retrieved (restricted access or incorrect IDs), an exception is thrown.
	 * 
	 * @param context the 3DPassport context
	 * @param modelPIDs is a set of PIDs of potential physical object (evolution, variant or evolution-variant couple)
	 * @return the map of key=the input model PID and as value, the string list of the filter Freeze criterion attribute, in that order : MV, MP, Units, xRevision.
	 * @throws Exception if the query fails or if some input models cannot be retrieved
	 */
	public static Map<String, List<String>> getFiltersFrozenCriteriaForModels(Context context, Set<String> modelPIDs) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getFiltersFrozenCriteriaForModels");
		
		Objects.requireNonNull(modelPIDs);
		// Only returned physical ids become keys. An input PID that does not come back as the same
		// physical id string, or whose row has no physical id, leaves the map short and the size
		// check below throws.
		Map<String, List<String>> snapshot = new HashMap<>();

		// physicalid is selected because the result map is keyed by the returned physical id, not
		// by the input string.
		final StringList selectables = new StringList("physicalid");
		// For example, this selects attribute[CfgPreComputedInformation.Frozen Model Version FCB].
		String MVAttribute = "attribute[" + frozenFilterForMVAttribute + "]";
		selectables.add(MVAttribute);
		String MPAttribute = "attribute[" + frozenFilterForMPAttribute + "]";
		selectables.add(MPAttribute);
		String UnitsAttribute = "attribute[" + frozenFilterForUnitAttribute + "]";
		selectables.add(UnitsAttribute);
		
		// The xRevision selectable is used as xRevisionStrings gives it, without the
		// attribute[...] wrapper used for the other three.
		String xRevAttribute = frozenFilterForxRevisionAttribute;
		selectables.add(xRevAttribute);

		final BusinessObjectWithSelectList otmBosWithSelects = BusinessObject
				.getSelectBusinessObjectData(context, StringList.create(modelPIDs), selectables, false);

		for (final Iterator<?> iterator = otmBosWithSelects.iterator(); iterator.hasNext();) {
			BusinessObjectWithSelect buswithSelect = (BusinessObjectWithSelect) iterator.next();
			String currentModelID = buswithSelect.getSelectData("physicalid");
			String MV_FCV2 = buswithSelect.getSelectData(MVAttribute);
			String MP_FCV2 = buswithSelect.getSelectData(MPAttribute);
			String Unit_FCV2 = buswithSelect.getSelectData(UnitsAttribute);
			String xRevision_FCV2 = buswithSelect.getSelectData(xRevAttribute);

			ConfigTrace.Trace(LOGGER, "Model (or xRevision) PID  : " + currentModelID);
			ConfigTrace.Trace(LOGGER, "  Filter MV frozen        : " + MV_FCV2);
			ConfigTrace.Trace(LOGGER, "  Filter MP frozen        : " + MP_FCV2);
			ConfigTrace.Trace(LOGGER, "  Filter Unit frozen      : " + Unit_FCV2);
			ConfigTrace.Trace(LOGGER, "  Filter xRevision frozen : " + xRevision_FCV2);

			// Rows with a null or empty physical id are left out of the map, which then fails the
			// size check below.
			if (currentModelID != null && !currentModelID.isEmpty()) {
				// The order here must match the indices 0 to 3 read by
				// isAnyFilterFrozenCriteriaDenied. Arrays.asList gives a fixed-size list that can
				// hold null values, and that method rejects null values.
				snapshot.put(currentModelID, Arrays.asList(MV_FCV2, MP_FCV2, Unit_FCV2, xRevision_FCV2));
			}
		}
		
		// when some input models could not be fetched, they are traced and an error is raised
		if (snapshot.size() != modelPIDs.size()) {
			ConfigTrace.Trace(LOGGER, "There are some incorrect model PIDs and the query failed to fetch some potential data");
			ConfigTrace.Trace(LOGGER, "   Queried successfully : ");
			
			for (String snap : snapshot.keySet()) {
				ConfigTrace.Trace(LOGGER, "      " + snap);
			}

			ConfigTrace.Trace(LOGGER, "   Unknown : ");
			for (String str : modelPIDs) {
				if (!snapshot.containsKey(str)) {
					ConfigTrace.Trace(LOGGER, "      " + str);
				}
			}
			String message = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
					"Expression.Error.FailedToRetrieveFrozenFilterOfModels",
					"Impossible to perform this operation. Some Models used to check the validity of the operation appear to not exist");
			// The trace is closed before throwing so that TraceIn and TraceOut stay paired.
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorFailedToRetrieveFrozenFilterOfModels, message);
		}
		ConfigTrace.TraceOut(LOGGER);
		return snapshot;
	}	
	
	
}
