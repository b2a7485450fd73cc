package com.lanvebex.plm.config.filterable.variant;

import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Stateless helpers that turn configuration expressions into compiled forms, filters and filter
 * XML, and that filter model versions by intersection. All tracing goes under the one traceKey.
 */
public class ConfigConversionVariantServices {
	private static String traceKey = "ConfigExpressionModeler";

	public ConfigConversionVariantServices() {
		ConfigTrace.TraceIn(traceKey, "ConfigConversionVariantServices");
		ConfigTrace.TraceOut(traceKey);
	}
	
	/**
	 *******************************************************************************************
	 *  Get the compiled form of an XML Expression built by the ConfigExpressionModeler
	 * tool on a new change action for which the compiled form is computed each time it's edited
	 * 
	 *  In case Variant Modeler wants to work under a Authoring Context for which we have only the XML 
	 *  expression and no compiled form, then the compiled form will be computed by this function
	 * @param context            the current context
	 * @param changeActionId     the change action id
	 * @param isChangeAction     true if input id is a change action id
	 * @param xmlExpression      the xml expression
	 * @param domainName         the name of the eCI product domain 
	 *******************************************************************************************
	 **/	
	public String convertXMLExpressionToCompiledForm(Context context, String changeActionId, boolean isChangeAction, IMasterExpression xmlExpression, String domainName) throws Exception {
		ConfigTrace.TraceIn(traceKey, "convertXMLExpressionToCompiledForm");
		
		// Stays null when nothing is found, so callers must handle a null result in both branches.
		String expressionCompiledForm = null;
	
		// in case input Work Under is a change action id we get directly the compiled form
		// if input Work Under is a Authoring Context id then we compute the compiled form
		if (isChangeAction) {
			ConfigTrace.Trace(traceKey, "input Work Under is a ChangeAction");
			
			StringList objectSelects = new StringList();
			objectSelects.add("attribute[Compiled Expression]");
			
		    StringList object_id = new StringList();
		    object_id.add(changeActionId);
		    BusinessObjectWithSelectList changeaction_bol = BusinessObject.getSelectBusinessObjectData(context,object_id, objectSelects,false);

			// If several rows come back, the last non-empty compiled expression wins. An empty or
			// missing attribute leaves the result null rather than empty.
			for (int i=0;i<changeaction_bol.size();i++) {
				BusinessObjectWithSelect changeaction_bo = (BusinessObjectWithSelect)changeaction_bol.getElement(i);
				String exprCompiledForm = (String) changeaction_bo.getSelectData("attribute[Compiled Expression]");
				if (exprCompiledForm != null && !exprCompiledForm.isEmpty()) {
					expressionCompiledForm = exprCompiledForm;					
				}
			}					
		} else {
			ConfigTrace.Trace(traceKey, "input Work Under is an AuthoringContext");
			
			String xsdPath = ConfigExpressionXMLServices.getXSDPath(context);
			IConfigExpressionServices service = ConfigServicesToolbox.getExpressionServices(context, xsdPath, true);
			ExpressionContext exprContext = xmlExpression.getExpressionContext(context);
			CfgExpressionDomain domains[] = new CfgExpressionDomain[1];
			domains[0] = CfgExpressionDomain.set(domainName, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
			CfgEffectivityToSet effectivity = CfgEffectivityToSet.set(null, domains);
			Map<String, CfgEffectivityToSet> expressionsMap = new HashMap<String, CfgEffectivityToSet>();
			// The change action id is the request key and is used again below to read the result,
			// so both uses must stay the same string.
			expressionsMap.put(changeActionId, effectivity);
			Map resultsMap = service.setByListEffectivityExpressionData(exprContext, expressionsMap, false);
			ExpressionCfgData exprData = (ExpressionCfgData) resultsMap.get(changeActionId);
			// A result map without an entry for the id gives a null compiled form, not an
			// exception.
			if (exprData != null) {
				expressionCompiledForm = exprData.exprCompiledForm;
			}
		} 
		 
		ConfigTrace.TraceOut(traceKey);
		
		return expressionCompiledForm;
	}
	
	/**
	 *******************************************************************************************
	 * Filter the model's versions
	 * 
	 * @param context         the user ccontext
	 * @param variantFilters  a Map (VariantId,Filter Compiled Expression)
	 * @param instanceExpressions a Map (Product Id,Product Expression)
	 *******************************************************************************************
	 **/
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public Set<String> filterModelVersions ( Context     context,
    											   		 Map<String,String>  variantFilters,
    											   		 Map<String,String>  instanceExpressions) throws Exception {  

		
		ConfigTrace.TraceIn(traceKey, "filterModelVersions");
		
		// An empty variantFilters map gives an empty set. An empty instanceExpressions map makes
		// every variant valid, since nothing can fail the check.
		Set<String> validVariants = new HashSet();
		String xsdPath = ConfigExpressionXMLServices.getXSDPath(context);
		IConfigExpressionAnalysisServices expressionAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(xsdPath);
		
		for (Map.Entry<String, String> entry : variantFilters.entrySet()) {
			String variantId = entry.getKey();
			String filterCompiledExpression = entry.getValue();
			ConfigTrace.Trace(traceKey, "checking for Model Version " + variantId + " with filter compiled form " + filterCompiledExpression);
			
			boolean compatibleVariant = true;
			
			for (Map.Entry<String, String> instanceExpression : instanceExpressions.entrySet()) {
			   	String instanceId = instanceExpression.getKey();
				String instanceCompiledExpression = instanceExpression.getValue();
				ConfigTrace.Trace(traceKey, "   against instance " + instanceId + " with expression compiled form " + instanceCompiledExpression);
				
				
				// Once one instance fails to intersect, isIntersect is no longer called for this
				// variant. The loop still runs over the remaining instances, but only to trace
				// them.
				if (compatibleVariant) {
					// A variant is kept only if its filter intersects every instance expression,
					// with both sides in the current view.
					boolean intersection = expressionAnalysisServices.isIntersect(filterCompiledExpression, instanceCompiledExpression, CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
					if (!intersection) {
						compatibleVariant = false;
						ConfigTrace.Trace(traceKey, "   Model Version " + variantId + " does not intersect with the expression of " + instanceId);
					}
				}
			}
			
			if (compatibleVariant) {
				ConfigTrace.Trace(traceKey, "   Model Version " + variantId + " is valid");
				validVariants.add(variantId);
			}
			
		}


		ConfigTrace.TraceOut(traceKey);
		
    	return validVariants;
    }    
    
    /**
	 *******************************************************************************************
	 * Convert a configuration expression to a filter
	 * 
	 * @param expr        the expression
	 *******************************************************************************************
	 **/
    public String convertExpressionToFilter ( String expr) throws Exception {  
        
		ConfigTrace.TraceIn(traceKey, "convertExpressionToFilter");
		
		Map<String,String> input = new HashMap<String,String>(1);
		// The key is only a label for the single entry, used to send the expression and read the
		// filter back. The two uses must match, or the result is null.
		String key = "A";
		input.put(key,expr);	
		CfgExpressionView view = CfgExpressionView.CFG_EXPRVIEW_CURRENT;
		Map hmOutput = ConfigServicesToolbox.getFilteringServices().transformToStrictFilter( input, null, view );
		String filter = (String)hmOutput.get(key);		
		
		ConfigTrace.Trace(traceKey, "filterCompiledBinary : " +filter);
		ConfigTrace.TraceOut(traceKey);
		
    	return filter;
    }  
    
    /**
	 *******************************************************************************************
	 * Convert a Configuration Expression XML to a Filter XML
	 * 
	 * @param expressionxml     the expression XML
	 * @param isChangeAction    true if internal expression, false if external expression
	 *******************************************************************************************
	 **/
    public String convertExpressionToFilterXML ( String  expressionxml, boolean isChangeAction) throws Exception {  
        
		ConfigTrace.TraceIn(traceKey, "convertExpressionToFilterXML");
		
		String filterXML = null;
		ArrayList<Element> elementToaddinFilterXML = new ArrayList<Element>();
		
		parseXML(expressionxml, elementToaddinFilterXML, isChangeAction); 
		
	    // No collected elements means no filter XML, so the method returns null instead of an
	    // empty CfgFilterExpression.
	    if (elementToaddinFilterXML.size() > 0) {
	    	filterXML = createXMLFilter( elementToaddinFilterXML);
	    }
		
		ConfigTrace.TraceOut(traceKey);
    	return filterXML;
    }    
    
    
	private void parseXML(String xml, ArrayList<Element> elementToaddinFilterXML, boolean isChangeAction) throws Exception{
		ConfigTrace.TraceIn(traceKey, "parseXML");		

		SAXBuilder builder = new SAXBuilder();
		// Setting feature to avoid DOXE injection
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);   
		// Because doctype declarations are disallowed, any input carrying a DOCTYPE makes build
		// throw instead of parsing.
		Document document=builder.build(new StringReader(xml));
		Element rootElement = document.getRootElement();
		// Only the children of the root are explored. The root element's own name is never tested.
		List<Element> listOfStatements = rootElement.getChildren();
		Iterator<Element> it = listOfStatements.iterator();
		
		while (it.hasNext()) {
		
			Element element = it.next();
 
			// explore recursively the statements
			exploreElement( element, elementToaddinFilterXML, isChangeAction);
			
		}
		
		ConfigTrace.TraceOut(traceKey);
	}

	/**
	 * Collects the statements that will form the filter. For an external expression these are the
	 * direct children of Expression. For an internal one they are the direct children of XGraph.
	 * Recursion runs before each child is collected, so nested matches are added ahead of their
	 * container.
	 */
	private void exploreElement( Element element, ArrayList<Element> elementToaddinFilterXML, boolean isChangeAction) throws Exception {
		
		ConfigTrace.TraceIn(traceKey, "exploreElement");
		ConfigTrace.Trace(traceKey, "isChangeAction : " +isChangeAction);
		
		String eltName = element.getName();
		ConfigTrace.Trace(traceKey, "Element name : " +eltName);
		String eltAttributeType = null;
		
		// scan all the attributes
		List<?> attributes = element.getAttributes();
		for (int i=0;i<attributes.size();i++) {
			Attribute attribute = (Attribute)attributes.get(i);
			String attrName = attribute.getName();
			String attrValue= attribute.getValue();
			ConfigTrace.Trace(traceKey, "   attribute [" +i+ "] name : " +attrName+ "  value : " +attrValue);		 
			
			if (attrName.equals("Type")) {
				eltAttributeType = attrValue;
			}
		}
		
		// test the element name
		if (eltName.equals("Expression")) {
			
			List<?> listOfStatements = element.getChildren();
			ConfigTrace.Trace(traceKey, "Number of children : " +listOfStatements.size());
			
			for (int i=0;i<listOfStatements.size();i++) {
				Element underElement = (Element)listOfStatements.get(i);				
				exploreElement( underElement,  elementToaddinFilterXML, isChangeAction);
				
				// we put the element under the Expression at the first level of the elementToaddinFilterXML
				if (!isChangeAction) {
					elementToaddinFilterXML.add(underElement);
				}
			}
			
			// in case of an external expression we must emptied element at the end
			if (!isChangeAction) {
				element.removeContent(); 
			}
			
		} else if (eltName.equals("XGraph")) {
			List<?> listOfStatements = element.getChildren();
			ConfigTrace.Trace(traceKey, "Number of children : " +listOfStatements.size());
			
			for (int i=0;i<listOfStatements.size();i++) {
				Element underElement = (Element)listOfStatements.get(i);				
				exploreElement( underElement,  elementToaddinFilterXML, isChangeAction);			
				
				// in case of an internal expression we keep the XML under the XGraph of the Expression
				if (isChangeAction) {
					elementToaddinFilterXML.add(underElement);
				}
			}
			
			// in case of an internal expression we must emptied element at the end in the ChangeAction Expression XML
			if (isChangeAction) {
				element.removeContent(); 
			}		
		} 	
		
		ConfigTrace.TraceOut(traceKey);
	}
	
	private String createXMLFilter( ArrayList<Element> elementToaddinFilterXML) throws Exception {
		
		ConfigTrace.TraceIn(traceKey, "createXMLFilter");  
		ConfigTrace.Trace(traceKey, "XMLExprExtractElements size : " +elementToaddinFilterXML.size());
		
		// construct an empty XML Filter respecting the syntax of a CfgFilterExpression
		String constructionXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		constructionXML += "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:com:lanvebex:config CfgFilterExpression.xsd\">";
		constructionXML += "<FilterSelection SelectionMode=\"Strict\">";
		constructionXML += "</FilterSelection>";
		constructionXML += "</CfgFilterExpression>";
		
		ConfigTrace.Trace(traceKey, "constructionXML step 1 : " +constructionXML);
		
		SAXBuilder builder = new SAXBuilder();
		// Setting feature to avoid DOXE injection
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document constructionDocument=builder.build(new StringReader(constructionXML));
		Element constructionRootElement = constructionDocument.getRootElement();
		// The template root has exactly one child, FilterSelection, so each collected element is
		// attached once. A second first-level child would try to re-add elements that already have
		// a parent.
		List<Element> constructionListOfStatements = constructionRootElement.getChildren();
		Iterator<Element> constructionIT = constructionListOfStatements.iterator();	
	
		while (constructionIT.hasNext()) {
			Element element = constructionIT.next();
			String eltName = element.getName();
			ConfigTrace.Trace(traceKey, "First level Element name : " +eltName);
			
			// adding the elements under the FilterSelection
			for (int i=0; i<elementToaddinFilterXML.size();i++) {
				Element newElt = (Element) elementToaddinFilterXML.get(i);
				// Elements are moved from the parsed expression document into this one, in the
				// order they were collected.
				element.addContent(newElt);
			}
		}
						
		XMLOutputter xmlOutPutter = new XMLOutputter();
		String xmlString =  xmlOutPutter.outputString(constructionDocument);
		ConfigTrace.Trace(traceKey, "result XML : " +xmlString);
		ConfigTrace.TraceOut(traceKey);
    	return xmlString;
	}
}
