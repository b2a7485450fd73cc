package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/** Class to merge existing XML expressions with the ones to set. */
public class ConfigNavXMLMerger {

    /** context Object. */
    Context context = null;

    /** List of filterables from input. */
    IConfigNavListOfFilterables listOfFilterables = null;

    /**
     * class constructor
     *
     * @param ctx
     *            : a matrix context.
     * @param inputListOfFilterables
     *            : a list of filterables.
     */
    public ConfigNavXMLMerger(Context ctx, IConfigNavListOfFilterables inputListOfFilterables) {
        // Only stores the context and list. The list is queried later, once per domain, by
        // updateInputXMLs.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavXMLMerger");
        this.context = ctx;
        this.listOfFilterables = inputListOfFilterables;
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * Modifies the offered map of XML expressions(inputXMLsToSet) in order to merge the new(s) with the
     * existing one(s).
     *
     * @param inputXMLsToSet
     *            : Map of strings that associate each filterable to a list of computed domains to set.
     */
    void updateInputXMLs(HashMap<String, Boolean> processInstanceFlags, Map<String, List<CfgExpressionDomain>> inputXMLsExisting,
            HashMap<String, List<CfgExpressionDomain>> inputXMLsToSet)
            throws Exception {
        // Keys of processInstanceFlags drive both passes, and each must map to a non-null Boolean
        // or unboxing throws. Although named "existing", inputXMLsExisting supplies the domains to
        // set.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "updateInputXMLs");

        String serialInstance = null;
        boolean existsEvolutionXMLToSet = false;
        boolean existsVariantXMLToSet = false;

        // Step 1 : Look for which domains we have data to set.
        //
        Set<String> processingIds = processInstanceFlags.keySet();
        // Step 1 only finds whether any flagged instance carries an EVOL or VARIANT domain. That
        // way existing expressions are fetched at most once per domain for the whole list.
        for (String iterationStep : processingIds) {
            serialInstance = iterationStep;
            if (processInstanceFlags.get(serialInstance)) {
                // Do not check the existence of key, absence means old domain.
                List<CfgExpressionDomain> domainsToSet = inputXMLsExisting.get(serialInstance);
                if (null != domainsToSet) {
                    int nbDomains = domainsToSet.size();
                    for (int i = 0; i < nbDomains; i++) {
                        CfgExpressionDomain domain = domainsToSet.get(i);
                        if (domain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
                            existsEvolutionXMLToSet = true;
                        } else if (domain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
                            existsVariantXMLToSet = true;
                        }
                    }
                }
            }
        }

        // Step 2 : Compute existing EVOL xml expression.
        //
        Map existingEVOLXMLs = null;
        // When not fetched, existingEVOLXMLs stays null and every instance is treated as having no
        // existing EVOL XML.
        if (existsEvolutionXMLToSet) {
            ConfigTrace.Trace("ConfigExpressionModeler", "getting the evolution expressions for the instances");
            existingEVOLXMLs =
                    listOfFilterables.getExpressions(context, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION,
                            EnumTypeExpr.TypeXML, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
                            true, false, // must be XML
                            true);
        }

        // Step 3 : Compute existing VARIANT xml expression.
        //
        Map existingVARIANTXMLs = null;
        // Same rule as EVOL: a null existingVARIANTXMLs means no existing VARIANT XML for any
        // instance.
        if (existsVariantXMLToSet) {
            ConfigTrace.Trace("ConfigExpressionModeler", "getting the variant expressions for the instances");
            existingVARIANTXMLs =
                    listOfFilterables.getExpressions(context, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT,
                            EnumTypeExpr.TypeXML, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
                            true, false, // must be XML
                            true);
        }

        // Now, for each instance, check if modifications has to be merged.
        //
        for (String iterationStep2 : processingIds) {
            serialInstance = iterationStep2;

            List<CfgExpressionDomain> inputDomainsForCurrentInstance = inputXMLsExisting.get(serialInstance);

            // If the instance isn't processed, just copy over the existing XML expressions.
            if (!processInstanceFlags.get(serialInstance)) {
                // Do not check the existence of key, absence means old domain.

                if (null != inputDomainsForCurrentInstance) {
                    // An unprocessed instance is copied only when it has an entry. Without one,
                    // inputXMLsToSet gets no key for it.
                    ConfigTrace.Trace("ConfigExpressionModeler", "The instance " + serialInstance + " is not processed so we just copy over the XMLs");
                    inputXMLsToSet.put(serialInstance, inputDomainsForCurrentInstance);
                }
            } else { // It is a filterable having at least one domain set, possibly Evol / Variant.
                // The output holds at most one EVOL and one VARIANT domain. Input domains of any
                // other CfgDomain are not carried into it.
                List<CfgExpressionDomain> outputDomains = new ArrayList<CfgExpressionDomain>();

                String xmlToSetEVOL = null;
                String xmlToSetVariant = null;

                // A flagged instance must have a list in inputXMLsExisting, or this throws
                // NullPointerException.
                int nbDomains = inputDomainsForCurrentInstance.size();
                // When a domain appears more than once, the last occurrence wins.
                for (int i = 0; i < nbDomains; i++) {
                    CfgExpressionDomain domain = inputDomainsForCurrentInstance.get(i);
                    if (domain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
                        xmlToSetEVOL = domain.XMLExpression;
                    } else if (domain.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
                        xmlToSetVariant = domain.XMLExpression;
                    }
                }

                // Get existing data.
                String existingxmlEVOL = null;
                String existingxmlVariant = null;

                // Existing expressions are only read for the domains having data to set.
                List existingxmlEVOLList = (null != existingEVOLXMLs) ? (List) existingEVOLXMLs.get(serialInstance) : null;
                // Only the first expression returned for the instance is used.
                if (null != existingxmlEVOLList)
                {
                    existingxmlEVOL = (String) existingxmlEVOLList.get(0);
                }
                List existingxmlVariantList = (null != existingVARIANTXMLs) ? (List) existingVARIANTXMLs.get(serialInstance) : null;
                if (null != existingxmlVariantList)
                {
                    existingxmlVariant = (String) existingxmlVariantList.get(0);
                }

                // EVOL computation
                //
                if ((null == xmlToSetEVOL) && (null == existingxmlEVOL)) {
                    // Four cases. Neither XML adds nothing; only the new one uses it; only the
                    // existing one keeps it; both are merged by model.
                    ConfigTrace.Trace("ConfigExpressionModeler", "The instance " + serialInstance + " has no evolution XML to set or existing");
                } else if ((null != xmlToSetEVOL) && (null == existingxmlEVOL)) {
                    ConfigTrace.Trace("ConfigExpressionModeler",
                            "The instance " + serialInstance + " has an evolution XML to set but no existing evolution XML");
                    CfgExpressionDomain domain =
                            CfgExpressionDomain.set(xmlToSetEVOL, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                    outputDomains.add(domain);
                } else if ((null == xmlToSetEVOL) && (null != existingxmlEVOL)) {
                    ConfigTrace.Trace("ConfigExpressionModeler",
                            "The instance " + serialInstance + " has no evolution XML to set but an existing evolution XML");
                    CfgExpressionDomain domain =
                            CfgExpressionDomain.set(existingxmlEVOL, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                    outputDomains.add(domain);
                } else {
                    // Start XML parsing.
                    //
                    String mergedXMLEvol = mergeXMLs(existingxmlEVOL, xmlToSetEVOL);
                    CfgExpressionDomain domain =
                            CfgExpressionDomain.set(mergedXMLEvol, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                    outputDomains.add(domain);
                }
                //
                // VARIANT computation
                //
                if ((null == xmlToSetVariant) && (null == existingxmlVariant)) {
                    // Same four cases as EVOL, applied to the VARIANT domain.
                    ConfigTrace.Trace("ConfigExpressionModeler", "The instance " + serialInstance + " has no variant XML to set or existing");
                } else if ((null != xmlToSetVariant) && (null == existingxmlVariant)) {
                    ConfigTrace.Trace("ConfigExpressionModeler",
                            "The instance " + serialInstance + " has an variant XML to set but no existing variant XML");
                    CfgExpressionDomain domain =
                            CfgExpressionDomain.set(xmlToSetVariant, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
                    outputDomains.add(domain);
                } else if ((null == xmlToSetVariant) && (null != existingxmlVariant)) {
                    ConfigTrace.Trace("ConfigExpressionModeler",
                            "The instance " + serialInstance + " has no variant XML to set but an existing variant XML");
                    CfgExpressionDomain domain =
                            CfgExpressionDomain.set(existingxmlVariant, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
                    outputDomains.add(domain);
                } else {
                    // Start XML parsing.
                    //
                    String mergedXMLVariant = mergeXMLs(existingxmlVariant, xmlToSetVariant);
                    CfgExpressionDomain domain =
                            CfgExpressionDomain.set(mergedXMLVariant, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
                    outputDomains.add(domain);
                }

                // Push in HashMap.
                //
                inputXMLsToSet.put(serialInstance, outputDomains);

            }
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * This method parses the two XML strings and merges their models, the models of the XML to set
     * replacing those of the existing XML.
     *
     * @param inputXMLExisting
     *            : the existing xml (to be merged).
     * @param inputXMLToSet
     *            : the newly set xml (to be merged).
     */
    private String mergeXMLs(String inputXMLExisting, String inputXMLToSet)
            throws Exception {

        // Merges per model keyed by HolderName. For example, existing models A,B and models to set
        // B,C give A, C and the new B. Three models then go under MultiContextView.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "mergeXMLs");
        String output = null;

        ConfigTrace.Trace("ConfigExpressionModeler", "inputXMLExisting : " + inputXMLExisting);
        ConfigTrace.Trace("ConfigExpressionModeler", "inputXMLToSet    : " + inputXMLToSet);

        // Create the hash table with the models
        //
        Document dummy = null;
        HashMap<String, Element> map1 = new HashMap<String, Element>();
        // Only the existing document's emptied root is kept, so the output root name, attributes
        // and namespace come from inputXMLExisting.
        dummy = extractModelNodesFromXML(inputXMLExisting, map1);

        HashMap<String, Element> map2 = new HashMap<String, Element>();
        extractModelNodesFromXML(inputXMLToSet, map2);

        ConfigTrace.Trace("ConfigExpressionModeler", "number of Models found in the existing XML : " + map1.size());
        ConfigTrace.Trace("ConfigExpressionModeler", "number of Models found in the XML to set   : " + map2.size());

        Set<String> models2 = map2.keySet();
        for (String model : models2) {
            // put overwrites, so a model present in both inputs takes the element from
            // inputXMLToSet.
            map1.put(model, map2.get(model));
        }

        // construction of the merged XML in string format
        //
        output = constructXML(dummy, map1);

        ConfigTrace.Trace("ConfigExpressionModeler", "outputMergedXML  : " + output);

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return output;
    }

    /**
     * This method extract and put in a map all the Context nodes of the input xml
     * identified by their HolderName, and returns an empty copy of the root.
     *
     * @param xml
     *            : the xml to parse.
     * @param mapOfModel
     *            : a hashmap to store Models nodes.
     */
    private Document extractModelNodesFromXML(String xml, HashMap<String, Element> mapOfModel)
            throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "extractModelNodesFromXML");
        // With DOCTYPE disallowed, any input containing a DOCTYPE fails to parse and the exception
        // propagates to the caller.
        SAXBuilder builder = new SAXBuilder();

        // Adding SAX parser protection measures against DOCTYPE declarations and external entities
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        StringReader reader = new StringReader(xml);
        Document doc = builder.build(reader);
        Element RootElement = doc.getRootElement();

        List liste = (List) RootElement.getChildren();

        // The search starts at the root's children, so the root itself is never taken as a
        // Context.
        for (int i = 0; i < liste.size(); i++) {
            Element currentElement = (Element) liste.get(i);
            exploreElement(currentElement, mapOfModel);
        }

        Document outputNode = new Document();
        // The root is cloned and emptied. Its name, attributes and namespace are kept, with no
        // children, while the parsed document still owns the Context elements in the map.
        Element root = (Element) RootElement.clone();
        root.removeContent();
        outputNode.setRootElement(root);

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return outputNode;
    }

    /**
     * This method browse an XML element and adds it to the hash map, keyed by its HolderName, if it is a
     * Context element; otherwise its children are browsed.
     *
     * @param currentElement
     *            : a branch in the XML expression..
     * @param mapOfModel
     *            : a hashmap to store Models nodes.
     */
    private void exploreElement(Element currentElement, HashMap<String, Element> mapOfModel)
            throws Exception {
        // Recursion stops at a Context element, so Contexts nested inside it are not indexed. A
        // duplicate HolderName keeps the last one in document order.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "exploreElement");

        String elemName = currentElement.getName();
        ConfigTrace.Trace("ConfigExpressionModeler", "Element name       : " + elemName);

        String modelName = null;
        List attributes = currentElement.getAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            Attribute at = (Attribute) attributes.get(i);
            String name = at.getName();
            String value = at.getValue();
            ConfigTrace.Trace("ConfigExpressionModeler", "   attribute [" + i + "] name : " + name + "  value : " + value);

            if (name.equals("HolderName")) {
                modelName = value;
            }
        }

        // A Context without HolderName is stored under the null key. Several such elements
        // collapse into the last one found.
        if (elemName.equals("Context")) {
            ConfigTrace.Trace("ConfigExpressionModeler", "found a Context element");
            mapOfModel.put(modelName, currentElement);
        } else {
            List listeNoeud = currentElement.getChildren();
            ConfigTrace.Trace("ConfigExpressionModeler", "Number of children : " + listeNoeud.size());
            for (int i = 0; i < listeNoeud.size(); i++) {
                Element elem = (Element) listeNoeud.get(i);
                exploreElement(elem, mapOfModel);
            }
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * This method construct an XML string from an xml document and a map of models nodes.
     *
     * @param inputDocument
     *            : the input document.
     * @param mapOfModel
     *            : a hashmap to store Models nodes.
     */
    private String constructXML(Document inputDocument, HashMap<String, Element> mapOfModel)
            throws Exception {
        // Output shape is root, then Expression, then MultiContextView when there is more than one
        // model, then Context clones. A single model sits directly under Expression, and no models
        // leave Expression empty.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "constructXML");
        String outputString = null;

        Element RootElement = inputDocument.getRootElement();
        Namespace ns = RootElement.getNamespace();

        // Expression takes the root namespace so the new nodes match the surrounding document.
        Element expressionNode = new Element("Expression", ns);
        RootElement.addContent(expressionNode);

        Element nodeToPutModels = expressionNode; // in case we do not have a multi context view
        if (mapOfModel.size() > 1) {
            Element multiContextViewNode = new Element("MultiContextView", ns);
            ConfigTrace.Trace("ConfigExpressionModeler", "adding the multi context view node");
            expressionNode.addContent(multiContextViewNode);
            nodeToPutModels = multiContextViewNode;
        }

        Set<String> keyMapOfModels = mapOfModel.keySet();
        // Models are added in HashMap iteration order, which need not match the order of either
        // input.
        for (String modelName : keyMapOfModels) {
            Element model = mapOfModel.get(modelName);
            // Cloned because the element still has a parent in its parsed document. JDOM refuses
            // to add an element that already has a parent.
            Element modelClone = (Element) model.clone();
            ConfigTrace.Trace("ConfigExpressionModeler", "adding a context node for Model " + modelName);
            nodeToPutModels.addContent(modelClone);
        }

        XMLOutputter outx = new XMLOutputter();
        outputString = outx.outputString(inputDocument);

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return outputString;
    }

}
