package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReader;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/***
 * This class creates the data structure filled with the instance and the reference footer of any unified effectivity read query 
 *
 */
public abstract class ConfigUnifiedEffectivitiesRead implements IConfigNavUEListOfFilterables, IConfigPrivateNavUEListOfFilterables {
	
	/**
	 * Same trace category as ConfigUnifiedEffectivitiesGraphImmutabilityServices.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";

	/**
	 * The input list of filterable instance key PID
	 */
	protected Set<String> setOfInputValidInstancePID = new HashSet<>();
	
	/**
	 * The input list of non filterable instance key PID
	 */
	protected Set<String> setOfInputInvalidInstancePID = new HashSet<>();

	protected Map<String, ConfigUnifiedEffectivitiesInstanceData> mapOfInstanceData = new HashMap<>();
	protected Map<String, ConfigUnifiedEffectivitiesReferenceData> mapOfReferenceData = new HashMap<>();
	
	/**
	 * The instance PID being set to null while persisting will be recorded here<br>
	 * This set is used to record option evolution having null unit hence, when set to null, will not be stored in the queue for reference change.<br>
	 * When the instance evolution is created, the variant is not known yet.
	 */
	protected Set<String> setOfInstancesEvolutionToUnset = new HashSet<> ();
	
	/**
	 * The instance PID being set to null while persisting will be recorded here<br>
	 * This set is used to record option variant having only null units hence, when set to null, will not be stored in the queue for reference change.<br>
	 * When the instance variant is created, the evolution is not known yet.
	 */
	protected Set<String> setOfInstancesVariantToUnset = new HashSet<> ();

	protected Map<String, INavBusConnection> mapOfNavBus = new HashMap<> ();

	protected Set<String> setOfActiveInstances = new HashSet<>();

	/**
	 * Same marker literal as DENIED in ConfigUnifiedEffectivitiesGraphImmutabilityServices. This
	 * field is not final, so a subclass can reassign it.
	 */
	protected String ACCESS_DENIED = "#DENIED!";
	
	/**
	 * this boolean is set to true when the read is performed on ReadOnly data
	 */
	protected boolean isReadOnly = false;


	/**
	 * Creates the initial data
	 * 
	 * @param context the 3DPassport context
	 * @param connections          the input list of instances to process
	 * @throws Exception if the initialization fails
	 */
	public ConfigUnifiedEffectivitiesRead(Context context, List<INavBusConnection> connections) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "ConfigUnifiedEffectivitiesRead");

		// A null list is rejected. Null elements inside the list are only traced and skipped.
		if (connections == null) {
			final String message = "The input list of connections to process is null";
			ConfigTrace.Trace(LOGGER, message);
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorInputParameter, message);
		}

		final int nbInstances = connections.size();
		ConfigTrace.Trace(LOGGER, "Number of instances : " + nbInstances);

		if (nbInstances > 0) {
			for (int i = 0; i < nbInstances; ++i) {
				final INavBusConnection connection = connections.get(i);
				if (connection != null) {
					// Every connection must also implement IOxIdentifiable. Any other type throws
					// ClassCastException here.
					final IOxIdentifiable identifiableElement = (IOxIdentifiable) connection;
					final String inputPID = identifiableElement.getOxid().getPhysicalid();
					// Every non-null connection is kept here, whether filterable or not. A
					// repeated PID keeps the last connection.
					mapOfNavBus.put(inputPID, connection);

					final String type = identifiableElement.getOxid().getType();
					ConfigTrace.Trace(LOGGER,
							"[index " + (i + 1) + "] instance type : " + type + "   PID : " + inputPID);

					// check whether this object is filterable or not
					if (TypeServices.isInstanceTypeUnifiedFilterable(context, type)) {
						ConfigTrace.Trace(LOGGER, "this instance is generically filterable");
						setOfInputValidInstancePID.add(inputPID);
						setOfActiveInstances.add(inputPID);
					} else {
						ConfigTrace.Trace(LOGGER, "this instance is not filterable");
						setOfInputInvalidInstancePID.add(inputPID);						
					}

				} else {
					ConfigTrace.Trace(LOGGER, "null instance at index " + (i + 1));
				}
			}

		} else {
			ConfigTrace.Trace(LOGGER, "Nothing to read, nothing to do");
		}

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Creates an empty object
	 */
	public ConfigUnifiedEffectivitiesRead() {
		// Leaves every set and map empty, so a later readData passes an empty PID list to the
		// reader.
		ConfigTrace.TraceIn(LOGGER, "ConfigUnifiedEffectivitiesRead");
		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Domains already read. Once BothDomains is recorded, every later readData call does nothing.
	 */
	Set<DomainToProcess> alreadyReadDomains = new HashSet<>();	

	/**
	 * This method reads all the instance and reference attributes from the database.<br>
	 * <br>
	 * The initial call to that method trigger any data collection. So it is very important to use the right settings. Otherwise, some other calls to that method
	 * will leave this method doing nothing. The domain to read must be to BothDomains.
	 * 
	 * 
	 * @param context the 3DPassport context
	 * @param collectReference when set to true, it will collect information about the reference effectivity data
	 * @param domainToProcess the domain to read
	 * @throws Exception if the reading fails
	 */
	@Override
	public void readData(Context context, boolean collectReference, DomainToProcess domainToProcess)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "readData");

		// Example: if the first call reads one domain with collectReference false, a second call
		// on the same domain with collectReference true does nothing, so reference data is never
		// collected. The first call's settings therefore decide what gets read.
		if (alreadyReadDomains.contains(DomainToProcess.BothDomains)) {
			ConfigTrace.Trace(LOGGER, "both domains are already read");
		} else if (alreadyReadDomains.contains(domainToProcess) == false) {
			
			readInstances(context, collectReference, domainToProcess);
			
			// Traces the whole content of both maps, not only what this call read.
			displayData(context);
			
			// If collectReference was true, readInstances has already recorded BothDomains. The
			// requested domain is recorded as well.
			alreadyReadDomains.add(domainToProcess);
		}
		else {
			ConfigTrace.Trace(LOGGER, "the input domain " + domainToProcess + " is already read");
		}

		ConfigTrace.TraceOut(LOGGER);
	}



	/**
	 * @param context , 3DPassport context
	 * @throws Exception if an error occurs
	 */
	private void readInstances(Context context, boolean collectReference, DomainToProcess domainToProcess)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "readInstances");

		final int nbInstances = setOfInputValidInstancePID.size();
		ConfigTrace.Trace(LOGGER, "reading domain              : " + domainToProcess);
		ConfigTrace.Trace(LOGGER, "number of instances to read : " + nbInstances);

		// The set is copied because the reader takes a List. HashSet iteration order is not
		// defined, so the list order is arbitrary.
		List<String> listOfInstancePID = new ArrayList<> ();
		for (String pid: setOfInputValidInstancePID) {
			listOfInstancePID.add(pid);
		}

		// isReadOnly is read here, so it must be set before the first readData call.
		ConfigUnifiedEffectivitiesReader reader = new ConfigUnifiedEffectivitiesReader(isReadOnly);
		
		reader.readInstances(context, collectReference, domainToProcess, listOfInstancePID, mapOfInstanceData, mapOfReferenceData, mapOfNavBus);
		
		// Reading references counts as a full read, so later readData calls are skipped for every
		// domain.
		if (collectReference) {
			alreadyReadDomains.add(DomainToProcess.BothDomains);
		}

		ConfigTrace.TraceOut(LOGGER);

	}

	/**
	 * Checks whether the interface UnifiedEffectivity is declared in database or not<br>
	 * 
	 * @param context , 3DPassport context
	 * @return true if is declared, false otherwise
	 * @throws Exception if the query fails
	 */
	protected boolean isCfgEffInterfaceDeclared(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "isCfgEffInterfaceDeclared");

		boolean isDefined = false;
		final String resultList = MqlUtil.mqlCommand(context, "list interface $1",
				"UnifiedEffectivity");
		// Any non-empty MQL output counts as declared. Null or empty output counts as absent.
		if (resultList != null && !resultList.isEmpty()) {
			ConfigTrace.Trace(LOGGER, "existence check : " + resultList);
			ConfigTrace.Trace(LOGGER, "UnifiedEffectivity interface exists in database");
			isDefined = true;
		} else {
			ConfigTrace.Trace(LOGGER, "UnifiedEffectivity interface does not exist in database");
		}

		ConfigTrace.TraceOut(LOGGER);
		return isDefined;
	}

	/**
	 * Displays  data fetched from the data base
	 */
	private void displayData(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "displayData");
		
		if (isReadOnly) {
			ConfigTrace.Trace(LOGGER, "");
			ConfigTrace.Trace(LOGGER, "The data is read only");
		}

		// display instance data
		ConfigTrace.Trace(LOGGER, "");
		ConfigTrace.Trace(LOGGER, "========================================================================");
		ConfigTrace.Trace(LOGGER, "INSTANCES");
		ConfigTrace.Trace(LOGGER, "");

		Iterator<String> iter = mapOfInstanceData.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			mapOfInstanceData.get(key).display();
			// A blank separator goes only between entries, never after the last one.
			if (iter.hasNext()) {
				ConfigTrace.Trace(LOGGER, "");
			}
		}

		// display reference effectivity data
		ConfigTrace.Trace(LOGGER, "");
		ConfigTrace.Trace(LOGGER, "========================================================================");
		ConfigTrace.Trace(LOGGER, "REFERENCES");
		ConfigTrace.Trace(LOGGER, "");
		iter = mapOfReferenceData.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			mapOfReferenceData.get(key).display();
			if (iter.hasNext()) {
				ConfigTrace.Trace(LOGGER, "");
			}
		}
		
		ConfigTrace.Trace(LOGGER, "");
		ConfigTrace.TraceOut(LOGGER);
	}

}
