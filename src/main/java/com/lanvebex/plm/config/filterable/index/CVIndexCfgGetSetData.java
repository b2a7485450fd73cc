/*
 * Carries one computed expression context together with the per-instance cfg data, held both as an
 * array and as a map keyed by instance PID, from the context computation to the expression service
 * call.
 */
package com.lanvebex.plm.config.filterable.index;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.HashMap;

public class CVIndexCfgGetSetData {
	/** Context expression */
	public IConfigExpressionServices.ExpressionContext exprCtxt = null;

	/** Table of Expression Cfg Data */
	public IConfigExpressionServices.ExpressionCfgData[] listOfExprCfgData = null;

	/** Map of Expression Cfg Data */
	public HashMap<String, IConfigExpressionServices.ExpressionCfgData> mapOfExprCfgData = null;

	/**
	 * The array must follow the map's key iteration order, because output expressions are matched
	 * back to instance PIDs by position while the map's keys are walked.
	 */
	public CVIndexCfgGetSetData(IConfigExpressionServices.ExpressionContext exprCtxt,
			IConfigExpressionServices.ExpressionCfgData[] listOfExprCfgData,
			HashMap<String, IConfigExpressionServices.ExpressionCfgData> mapOfExprCfgData) {
		this.exprCtxt = exprCtxt;
		this.listOfExprCfgData = listOfExprCfgData;
		this.mapOfExprCfgData = mapOfExprCfgData;
	}

}
