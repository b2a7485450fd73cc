package com.calnera.apps.effectivity;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.interfaces.IModelerImplAccessForConfig;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

/**
 * Purpose of this class:
 * - load, when requested, the class implementing IModelerImplAccessForConfig:
 *   o the platform implementation ModelerImplAccessForConfigCommon is tried first
 *   o then the Requirement Modeler implementation
 *   the first one that can be loaded and supports the given connections is used
 */
public class ModelerImplProviderForCfgOperations {

   /** logging category */
   private static final String LOGGER = "ConfigExpressionModeler";

   /** full name of implementation when Common modeler component is installed (without Requirement V6 modeler) */
   private static final String _ModelerImplementationAccess_CommonModeler = "com.lanvebex.platform.model.implement.ModelerImplAccessForConfigCommon";

   /** full name of implementation when Requirement V6 modeler component is installed */
   private static final String _ModelerImplementationAccess_Requirement = "com.lanvebex.requirements.authoring.implementation.ModelerImplementationAccessForRequirementModeler";

   /**
    * @return List of full names of classes implementing IModelerImplAccessForConfig
    */
   private static List<String> getAllModelerClassesList() {
      List<String> implList = new ArrayList<>();
      // Order matters: the common modeler is tried first and takes precedence whenever it supports
      // the connections.
      implList.add(_ModelerImplementationAccess_CommonModeler);
      implList.add(_ModelerImplementationAccess_Requirement);
      return implList;
   }

   /**
    * Choose the class implementing IModelerImplAccessForConfig.
    * Current implementation is chosing the first from a list of supported one.
    * @param ctx
    *    The user context.
    * @param connections
    *     Set of connection bus, cannot be {@code null}, but can be empty set.
    * @return null if no possible instance
    * @throws CommonWebException when cannot possibly do operation
    */
   public static IModelerImplAccessForConfig getIModelerImplAccessForConfig(final Context ctx,final Set<INavBusConnection> connections)
      throws CommonWebException {
      ConfigTrace.TraceIn(LOGGER, "getIModelerImplementationAccess");
      // Null is rejected, but an empty set is still passed to each implementation's isSupporting.
      if (connections == null) {
         ConfigTrace.TraceOut(LOGGER);
         throw new CommonWebException(
            "The Set of INavBus passed as parameter is null");
      }
      IModelerImplAccessForConfig impl = null;
      // isSupporting receives a copy, so implementations cannot modify the caller's set.
      Set<INavBusConnection> busesSet = new HashSet<INavBusConnection>(connections);
      List<String> implList = getAllModelerClassesList();
      for (String implName : implList) {
         // A new instance is created on each call. Classes that cannot be loaded return null and
         // are skipped.
         IModelerImplAccessForConfig i = getIModelerImplAccessForConfigInstance(implName);
         if (i != null && i.isSupporting(ctx,busesSet)) {
            impl = i;
            break;
         }
      }
      ConfigTrace.TraceOut(LOGGER);
      // Returns null when no implementation loads and supports the connections.
      return impl;
   }

   /**
    * New instance of the given implementation class.
    * @param implName Full name of the implementation class.
    * @return null if issue.
    * @throws CommonWebException
    */
   private static synchronized IModelerImplAccessForConfig getIModelerImplAccessForConfigInstance(final String implName)
      throws CommonWebException {
      ConfigTrace.TraceIn(LOGGER, "getIModelerImplAccessForConfigInstance");
      IModelerImplAccessForConfig result = null;
      try {
         // The class must be on the classpath and have a no-argument constructor reachable from
         // here. A class of the wrong type fails the cast, and that failure is also caught, which
         // yields null.
         Class<?> implClass = Class.forName(implName);
         Constructor<?> implConstructor = implClass.getDeclaredConstructor();
         result = (IModelerImplAccessForConfig) implConstructor.newInstance();
      }
      catch (Exception e) {
         //ignored, null is returned when the class cannot be loaded
      }
      ConfigTrace.TraceOut(LOGGER);
      return result;
   }
}
