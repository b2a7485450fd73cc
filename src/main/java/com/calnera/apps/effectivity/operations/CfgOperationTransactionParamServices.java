/*
 * Sets and clears SPLIT and EXTEND markers in the transaction parameters of a matrix Context. Each
 * public method wraps one private helper in trace in and out calls. Setting stores "TRUE" under
 * the name, and clearing removes the key. A caller pairs each set with its matching unset so the
 * marker does not stay on the context for later work in the same transaction.
 */
package com.calnera.apps.effectivity.operations;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import matrix.db.Context;
import matrix.util.MatrixException;

public class CfgOperationTransactionParamServices {
   private static final String LOGGER = "ConfigExpressionModeler";
   /**
    * These names serve as keys in the transaction data.
    */
   private static String SPLIT_PARAMETER = "SPLIT";
   private static String EXTEND_PARAMETER = "EXTEND";

   private static void setTransactionParam(Context context, String paramName) throws MatrixException {
      context.getTransactionParams().setData(context, paramName, "TRUE");
   }

   private static void unsetTransactionParam(Context context, String paramName) throws MatrixException {
      context.getTransactionParams().removeKey(context, paramName);
   }

   public static void setSplitTransactionParam(Context context) throws Exception {
      ConfigTrace.TraceIn("ConfigExpressionModeler", "setSplitTransactionParam");
      setTransactionParam(context, SPLIT_PARAMETER);
      ConfigTrace.TraceOut("ConfigExpressionModeler");
   }

   public static void unsetSplitTransactionParam(Context context) throws Exception {
      ConfigTrace.TraceIn("ConfigExpressionModeler", "unsetSplitTransactionParam");
      unsetTransactionParam(context, SPLIT_PARAMETER);
      ConfigTrace.TraceOut("ConfigExpressionModeler");
   }

   public static void setExtendTransactionParam(Context context) throws Exception {
      ConfigTrace.TraceIn("ConfigExpressionModeler", "setExtendTransactionParam");
      setTransactionParam(context, EXTEND_PARAMETER);
      ConfigTrace.TraceOut("ConfigExpressionModeler");
   }

   public static void unsetExtendTransactionParam(Context context) throws Exception {
      ConfigTrace.TraceIn("ConfigExpressionModeler", "unsetExtendTransactionParam");
      unsetTransactionParam(context, EXTEND_PARAMETER);
      ConfigTrace.TraceOut("ConfigExpressionModeler");
   }
}
