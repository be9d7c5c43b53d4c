package iaik.ixsil.util;

import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.BasicParserConfiguration;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.IntegratedParserConfiguration;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Wraps Xerces-specific DOM, parsing, schema and ID operations. The constructor preparses the
 * signature schema into a shared grammar pool, so a failed schema load makes construction fail.
 */
public class DOMUtilsImpl implements DOMUtilsInterface
{

    // Feature identifiers

    protected static final String SAXFEATURE_VALIDATION_ = "http://xml.org/sax/features/validation";

    protected static final String SAXFEATURE_NAMESPACE_PROCESSING_ = "http://xml.org/sax/features/namespaces";

    protected static final String FEATURE_SCHEMA_VALIDATION_ = "http://apache.org/xml/features/validation/schema";

    protected static final String FEATURE_DYNAMIC_VALIDATION_ = "http://apache.org/xml/features/validation/dynamic";

    protected static final String FEATURE_SCHEMA_NORMALIZED_VALUES_ = "http://apache.org/xml/features/validation/schema/normalized-value";

    protected static final String FEATURE_CONTINUE_AFTER_FATALERROR_ = "http://apache.org/xml/features/continue-after-fatal-error";

    protected static final String FEATURE_INCLUDE_IGNORABLE_WHITESPACE_ = "http://apache.org/xml/features/dom/include-ignorable-whitespace";

    protected static final String FEATURE_CREATE_ENTITY_REF_NODES_ = "http://apache.org/xml/features/dom/create-entity-ref-nodes";

    protected static final String FEATURE_DEFER_NODE_EXPANSION_ = "http://apache.org/xml/features/dom/defer-node-expansion";

    protected static final String FEATURE_INCLUDE_PSVI_NODES_ = "http://apache.org/xml/features/validation/schema/augment-psvi";

    private static final String SAXFEATURE_EXTERNAL_GENERAL_ENTITIES_ = "http://xml.org/sax/features/external-general-entities";

    private static final String SAXFEATURE_EXTERNAL_PARAMETER_ENTITIES_ = "http://xml.org/sax/features/external-parameter-entities";

    // Property identifiers

    protected static final String PROPERTY_EXTERNAL_SCHEMALOCATION_ = "http://apache.org/xml/properties/schema/external-schemaLocation";

    protected static final String PROPERTY_EXTERNAL_NONAMESPACESCHEMALOCATION_ = "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";

    /**
     * Size handed to each SymbolTable; the same value is used for the preparser and for every
     * validating parser built later.
     */
    protected static final int BIG_PRIME_ = 2039;

    /**
     * Shared by all validations; access to it and to the pool is serialized by locking on this
     * object.
     */
    protected XMLGrammarPreparser grammarPreparser_;

    protected XMLGrammarPoolImpl grammarPool_;

    // Constructors.

    public DOMUtilsImpl() throws DOMUtilsException
    {
        // Create the grammar pool.
        initXMLSigSchemaValidator();
    }

    /**
     * Adds namespace declarations in scope to an element.
     *
     * Returns a list of the Attr objects corresponding to the added namespace
     * declarations *except* those namespace declarations reachable from 'elem' that have the
     * same namespace declaration already existing on 'elem'.
     */
    protected List addInScopeNSDecls(Element elem)
    {
        Utils.checkArgForNull(elem, "elem");

        // Bindings arrive unordered, merged root-first so the nearest declaration of each name
        // wins; e.g. "xmlns:ds" on both the root and elem yields elem's own Attr.
        Iterator iter = getInScopeNSDecls(elem).iterator();

        //Collect all the namespace declarations on elem.
        NamedNodeMap attrs = elem.getAttributes();
        HashMap elemNSDecls = new HashMap(attrs.getLength());
        for (int i = 0; i < attrs.getLength(); i++)
        {
            // The "xmlns" prefix test matches both "xmlns" and "xmlns:p", and also any attribute
            // whose name merely starts with those letters.
            if (attrs.item(i).getNodeName().startsWith("xmlns"))
                elemNSDecls.put(attrs.item(i).getNodeName(), attrs.item(i));
        }

        //Add the namespace declaration to the element node, if not already present.

        HashMap addedNS = new HashMap();

        while (iter.hasNext())
        {
            Attr n = (Attr) iter.next();
            // A name already declared on elem is left alone, so its own binding is never
            // overwritten and never reported as added.
            if (elemNSDecls.get(n.getNodeName()) == null)
            {
                // The returned Attr objects still belong to the ancestors; only their names matter
                // later, since removal looks attributes up by name.
                elem.setAttributeNS("http://www.w3.org/2000/xmlns/", n.getNodeName(), n.getNodeValue());
                addedNS.put(n.getNodeName(), n);
            }
        }


        //Create a list of the added namespace declaration Attr objects.
        List result = new ArrayList(addedNS.values());

        return result;
    }

    /**
     * Checks whether an element has the given name in the given namespace.  This
     * method does not use the DOM Level 2 method 'Document.getElementByTagNameNS()'
     * in order to ensure XMLSig filter availability.
     */
    public boolean checkExpandedElementName(Element elem, String namespace, String localName)
    {
        Utils.checkArgForNull(elem, "element");
        Utils.checkArgForNull(localName, "localName");

        // The local name must match exactly; a null namespace only matches an element that
        // resolves to no namespace at all.
        boolean result = true;

        String namespaceOfElem = getNamespaceOfElement(elem);
        // A node created without namespace support has a null local name, so it never matches
        // here.
        if (!localName.equals(elem.getLocalName()))
            result = false;
        else
        {
            if (namespace == null)
                result = namespaceOfElem == null;
            else {
                result = namespace.equals(namespaceOfElem);
            }
        }

        return result;
    }

    /**
     * Creates a (re-)usable Document instance.
     */
    public Document createDocumentFromScratch()
    {

        DocumentImpl result = new DocumentImpl();
        return result;

    }
    public Document createDocumentFromXMLInstance(InputStream xmlDocStream, URI baseURI,
                                                  int validationMode, String noNamespaceSchemaLocation, String schemaLocations) throws DOMUtilsException
    {
        Utils.checkArgForNull(xmlDocStream, "xmlDocStream");
        // Only the modes 0, 1 and 2 are accepted; any other value is rejected before a parser is
        // built.
        Utils.checkArgForCondition("validate", validationMode != DOMUtils.VALIDATION_YES_
                && validationMode != DOMUtils.VALIDATION_NO_ && validationMode != DOMUtils.VALIDATION_DYNAMIC_);


        DOMParser parser;
        try
        {

            // Create an Xerces dom parser.
            parser = new DOMParser();

            // Prepare the parser.
            switch (validationMode)
            {
                // Mode 0 forces DTD and schema validation, mode 1 turns validation off, and mode 2
                // validates only documents that declare a grammar.
                case DOMUtils.VALIDATION_YES_:
                    parser.setFeature(SAXFEATURE_VALIDATION_, true);
                    parser.setFeature(FEATURE_SCHEMA_VALIDATION_, true);
                    break;
                case DOMUtils.VALIDATION_NO_:
                    parser.setFeature(SAXFEATURE_VALIDATION_, false);
                    break;
                case DOMUtils.VALIDATION_DYNAMIC_:
                    parser.setFeature(FEATURE_DYNAMIC_VALIDATION_, true);
                    break;

                default:
                    throw new IXSILRuntimeException("IXSILRuntime.01");
            }
            // Parsing goes on after a fatal error, so whether it aborts is left to the error
            // handler, which rethrows according to the init properties.
            parser.setFeature(FEATURE_CONTINUE_AFTER_FATALERROR_, true);
            parser.setErrorHandler(new DOMUtilsSAXErrorHandler());
            // Whitespace and entity expansion are kept as parsed, with no entity reference nodes,
            // so text content matches the source bytes.
            parser.setFeature(FEATURE_INCLUDE_IGNORABLE_WHITESPACE_, true);
            parser.setFeature(SAXFEATURE_NAMESPACE_PROCESSING_, true);
            parser.setFeature(FEATURE_CREATE_ENTITY_REF_NODES_, false);
            // CDATA sections become text merged with adjacent text, as one text node of the XPath
            // data model.
            parser.setFeature("http://apache.org/xml/features/create-cdata-nodes", false);
            // Deferred expansion is turned off so the returned tree is fully built and its
            // DocumentImpl ID and adoption methods see real nodes.
            parser.setFeature(FEATURE_DEFER_NODE_EXPANSION_, false);
            // External entities are never fetched while parsing the instance.
            parser.setFeature(SAXFEATURE_EXTERNAL_GENERAL_ENTITIES_, false);
            parser.setFeature(SAXFEATURE_EXTERNAL_PARAMETER_ENTITIES_, false);

            // Include the PSVI nodes.
            parser.setFeature(FEATURE_INCLUDE_PSVI_NODES_, true);


            // Disable normalized values.
            parser.setFeature(FEATURE_SCHEMA_NORMALIZED_VALUES_, false);



            // Set the schema location properties. If these are null, the XML document can provide schema locations itself,
            // or the parser attempts default lookup.
            if (noNamespaceSchemaLocation != null)
                parser.setProperty(PROPERTY_EXTERNAL_NONAMESPACESCHEMALOCATION_, noNamespaceSchemaLocation);
            if (schemaLocations != null)
                parser.setProperty(PROPERTY_EXTERNAL_SCHEMALOCATION_, schemaLocations);

            InputSource inputSource = new InputSource(xmlDocStream);

            // Without a base URI, relative schema locations and references in the document cannot
            // be resolved against the source location.
            if (baseURI != null)
                inputSource.setSystemId(baseURI.toString());




            // Get the DOM tree.
            parser.parse(inputSource);

        }
        catch (Exception e)
        {
            // Any parser failure, including one rethrown by the error handler, surfaces as a
            // single DOMUtilsException.
            throw new DOMUtilsException("DOMUtils.01", e);
        }
        return parser.getDocument();
    }
    /**
     * Returns the character data of this node.
     */
    public String getCharacterData(Element parent)
    {

        Utils.checkArgForNull(parent, "parent");


        NodeList childNodes;
        StringBuffer result;


        result = new StringBuffer();
        childNodes = parent.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            // Only direct Text children count; CDATA sections, comments and text inside child
            // elements are skipped.
            if (childNodes.item(i).getNodeType() == Node.TEXT_NODE)
            {
                Text text = (Text) childNodes.item(i);
                if (text.getNodeValue() != null)
                    result.append(text.getNodeValue());
            }

        }
        // An element with no text, or only empty text nodes, yields null rather than "".
        return result.length() == 0 ? null : result.toString();

    }

    /**
     * Finds the NTH child element with the given name in the given namespace.
     * Returns 'null' if no child with this name exists.
     */
    public Element getChildElementByTagNameNS(Element parent, String namespace, String localName, int instance)
    {
        Utils.checkArgForNull(parent, "parent");
        Utils.checkArgForNull(localName, "localName");
        // The instance count is 1-based; zero or a negative value is rejected.
        Utils.checkArgForCondition("instance", instance < 1);

        Element result;
        int found;


        found = 0;
        NodeList childs = parent.getChildNodes();
        result = null;
        for (int i = 0; i < childs.getLength(); i++)
        {
            Node n = childs.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;

            // The match goes through checkExpandedElementName, so a child whose namespace comes
            // only from an xmlns attribute is still found.
            if (checkExpandedElementName((Element) n, namespace, localName))
            {
                result = (Element) n;
                found++;
                if (found == instance)
                    break;
            }

        }

        // When fewer matches exist than requested, result still holds the last match and has to be
        // cleared; e.g. asking for instance 3 with 2 matches returns null.
        if (found < instance)
            result = null;


        return result;

    }
    /**
     * Returns a DocumentTraversal for a given Document instance as Xerces does
     * not implement DocumentTraversal in the interface "Document".
     */

    public DocumentTraversal getDocumentTraversal(Document doc)
    {
        Utils.checkArgForNull(doc, "doc");
        // Only Xerces DocumentImpl is accepted, because the cast below relies on it implementing
        // DocumentTraversal.
        Utils.checkArgForCondition("doc", !(doc instanceof DocumentImpl));

        DocumentTraversal result;

        result = (DocumentImpl) doc;
        return result;

    }

    /**
     * Determines the set of namespace declarations in scope for an element.
     *
     * Note that because default namespace declarations are effectively just attributes,
     * the result bindings may include '(xmlns, "")', although this does not match the
     * predicate of the XPath namespace-node set which excludes default namespace
     * declarations in which the namespace name is empty and adds the implicit 'xml' namespace.
     */
    protected List getInScopeNSDecls(Element elem)
    {

        Map bindings = new HashMap();
        List ancs = new ArrayList();
        // The walk stops at the first node that is not an element, i.e. the Document or a detached
        // top.
        Node n = elem;

        //Collect elem and its ancestors
        while (n != null && n.getNodeType() == Node.ELEMENT_NODE)
        {
            ancs.add(n);
            n = n.getParentNode();
        }

        //Traverse the element from root to elem and store all ns declarations
        for (int i = ancs.size() - 1; i >= 0; i--)
        {
            NamedNodeMap attrs = ((Element) ancs.get(i)).getAttributes();
            for (int j = 0; j < attrs.getLength(); j++)
            {
                Attr a = (Attr) attrs.item(j);
                if (a.getNodeName().startsWith("xmlns"))
                    bindings.put(a.getNodeName(), a);
            }
        }

        // The list order follows the HashMap and is not the document order.
        return new ArrayList(bindings.values());
    }

    /**
     * Evaluates the namespace of an element, taking both "default" and prefixed namespace
     * declarations into account. This method can be used independently from the element's prefix.
     */
    protected String getNamespaceOfElement(Element elem)
    {
        Utils.checkArgForNull(elem, "element");


        // A namespace URI assigned at parse or creation time wins; the attribute walk below runs
        // only for nodes that lack one.
        String namespace = elem.getNamespaceURI();
        if (namespace != null)
        {
            return namespace;
        }

        //Otherwise we have to walk the tree until we find the element's namespace
        //(only if the prefix of the element is declared with a namespace)
        String prefix = elem.getPrefix();
        boolean isPrefixd = prefix != null; //Prefix is explicitly set
        Node n = elem;
        while (n != null && n.getNodeType() == Node.ELEMENT_NODE)
        {
            NamedNodeMap attrs = ((Element) n).getAttributes();

            for (int i = 0; i < attrs.getLength(); i++)
            {
                Attr a = (Attr) attrs.item(i);
                String attrName = a.getNodeName();

                // Find the default namespace
                if (!isPrefixd && attrName.toLowerCase().equals("xmlns"))
                {
                    String ns = a.getValue();
                    // An empty default declaration undeclares the default namespace, so the
                    // element has none and the search stops.
                    if ("".equals(ns))
                        return null;
                    else
                        return ns;
                }

                // Find the correct namespace
                if (isPrefixd && attrName.toLowerCase().startsWith("xmlns:"))
                    if (attrName.substring(6).equals(prefix))
                    {
                        return a.getValue();
                    }
            }
            n = n.getParentNode();
        }

        // Reached when no enclosing element declares the prefix or a default namespace.
        return null;
    }

    /**
     * Initializes the schema based validator for XMLSignature elements.
     */
    protected void initXMLSigSchemaValidator() throws DOMUtilsException
    {

        String propName = "http://apache.org/xml/properties/internal/grammar-pool";
        try
        {
            // Get the schema description for an XML Signature.
            URI xmlSigSchema = new URI(IXSILInit.getInitProperty("DOMUtils.SignatureSchema"));

            // Resolve the URI against the path of the IAIK XML-Security init propertyfile.
            URI initFileURI = IXSILInit.getInitPropertiesURI();
            // The configured schema path is resolved against the init file, so a relative path
            // there is relative to that file, not to the working directory.
            URI absoluteSchemaURI = URI.absolutizeURI(initFileURI, xmlSigSchema);
            SymbolTable symbTab = new SymbolTable(BIG_PRIME_); // For efficiency - the symbol table will be used by the preparser.
            grammarPreparser_ = new XMLGrammarPreparser(symbTab);
            grammarPreparser_.registerPreparser(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI, null);
            grammarPreparser_.setFeature(SAXFEATURE_NAMESPACE_PROCESSING_, true);
            grammarPreparser_.setFeature(SAXFEATURE_VALIDATION_, true);
            grammarPreparser_.setFeature(FEATURE_SCHEMA_VALIDATION_, true);
            grammarPreparser_.setFeature(FEATURE_INCLUDE_PSVI_NODES_, true);

            grammarPreparser_.setFeature(FEATURE_SCHEMA_NORMALIZED_VALUES_, false);
            grammarPool_ = new XMLGrammarPoolImpl();
            // Setting the pool makes every preparsed grammar go into grammarPool_, which later
            // validating parsers then share.
            grammarPreparser_.setProperty(propName, grammarPool_);

            grammarPreparser_.setErrorHandler(new DOMUtilsXMLErrorHandler());

            XMLInputSource src = new XMLInputSource(null, absoluteSchemaURI.toString(), null);
            grammarPreparser_.preparseGrammar(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI, src);

            // Add the ExcC14N schema.
            String excC14NSchemaString = IXSILInit.getInitProperty("DOMUtils.ExcC14nSchema");
            // The ExcC14N schema is optional; it is loaded only when its property is present.
            if (excC14NSchemaString != null)
            {
                URI excC14NSchema = new URI(excC14NSchemaString);
                excC14NSchema = URI.absolutizeURI(initFileURI, excC14NSchema);
                XMLInputSource exC14nSrc = new XMLInputSource(null, excC14NSchema.toString(), null);
                grammarPreparser_.preparseGrammar(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI, exC14nSrc);
            }

        }
        catch (Exception e)
        {
            // A missing property, bad URI or schema error makes the constructor fail with this
            // code.
            throw new DOMUtilsException("DOMUtils.08", e);
        }
    }

    /**
     * Returns 'true' if the argument is null or contains a properly formatted XML Schema
     * schemaLocations value, otherwise false.
     */
    protected boolean isValidSchemaLocationsArgument(String schemaLocations)
    {
        if (schemaLocations == null)
            return true;

        // Tokens come in namespace/location pairs, so only an even token count is valid; e.g. "ns1
        // a.xsd ns2" fails.
        StringTokenizer tok = new StringTokenizer(schemaLocations, " ");
        while (tok.hasMoreTokens())
        {

            // Consume namespace name.
            tok.nextToken();

            // Is the location token available?
            if (!tok.hasMoreTokens())
                return false;

            // Consume the location token.
            tok.nextToken();
        }
        return true;
    }

    /**
     * Creates a NodeList instance wraps the supplied list.
     */
    public NodeList listToNodeList(List nodeList)
    {
        return new NodeListImpl(nodeList);
    }

    /**
     * Registers an element as having a unique ID within a document.
     */
    public void registerID(Document owningDoc, Element candidate, String idValue)
            throws DOMUtilsException
    {
        Utils.checkArgForNull(owningDoc, "owningDoc");
        Utils.checkArgForNull(candidate, "candidate");
        Utils.checkArgForNull(idValue, "idValue");

        // Check that the doc owning the candidate element is the same against which the caller wants to register an ID.
        if (candidate.getOwnerDocument() != owningDoc)
            throw new DOMUtilsException("DOMUtils.06");

        // IDs are stored in Xerces's own identifier table, so only DocumentImpl can hold them.
        if (!(owningDoc instanceof DocumentImpl))
            throw new DOMUtilsException("DOMUtils.07");

        CoreDocumentImpl cdoc = (CoreDocumentImpl) owningDoc;


        // Check whether an element with the same ID has already been registered.
        Element reg = (Element) cdoc.getIdentifier(idValue);
        // An ID already registered is kept; a second element with the same value is silently not
        // registered.
        if (reg != null)
            return;

        cdoc.putIdentifier(idValue, candidate);
    }

    /**
     * Removes namespace declarations on an element according to a list of
     * namespace declarations.
     */
    protected void removeAddedNSDecls(Element elem, List decls)
    {
        //Collect all the namespace declarations on elem.
        NamedNodeMap attrs = elem.getAttributes();
        // The lookup is by attribute name, matching how addInScopeNSDecls recorded its additions.
        HashMap allAttrs = new HashMap(attrs.getLength());
        for (int i = 0; i < attrs.getLength(); i++)
        {
            if (attrs.item(i).getNodeName().startsWith("xmlns"))
                allAttrs.put(attrs.item(i).getNodeName(), attrs.item(i));
        }

        for (int i = 0; i < decls.size(); i++)
        {
            Attr defAttr = (Attr) allAttrs.get(((Attr) decls.get(i)).getNodeName());
            // Only names in decls are removed; declarations the element had before were never
            // added to decls, so they stay.
            if (defAttr != null)
                defAttr.getOwnerElement().removeAttributeNode(defAttr);
        }
    }

    /**
     * Replaces the supplied oldSigElem with the supplied newSigElem and registers the IDs of the
     * newSigElem's document in the oldSigElem's document.
     */
    public void replaceSignatureElement(Element oldSigElem, Element newSigElem) throws DOMUtilsException
    {
        Utils.checkArgForNull(oldSigElem, "oldSigElem");
        Utils.checkArgForNull(newSigElem, "newSigElem");

        try
        {
            // Adopt the newSigElement.
            DocumentImpl oldSigElemOwner = (DocumentImpl) oldSigElem.getOwnerDocument();
            DocumentImpl newSigElemOwner = (DocumentImpl) newSigElem.getOwnerDocument();

            //Store all IDs registered in the document of the new element
            Enumeration registeredIDs = newSigElemOwner.getIdentifiers();
            Hashtable storedIDs = new Hashtable();
            while (registeredIDs.hasMoreElements())
            {
                String id = (String) registeredIDs.nextElement();
                storedIDs.put(id, newSigElemOwner.getIdentifier(id));
            }

            // The new element must have a parent; it is detached first so it can be adopted into
            // the other document.
            newSigElem = (Element) newSigElem.getParentNode().removeChild(newSigElem);
            oldSigElemOwner.adoptNode(newSigElem);

            // Replace the oldsigelement with the newelement
            oldSigElem.getParentNode().replaceChild(newSigElem, oldSigElem);

            // Add the IDs
            registeredIDs = storedIDs.keys();
            while (registeredIDs.hasMoreElements())
            {
                String id = (String) registeredIDs.nextElement();
                // Every ID of the source document is copied over, including ones on elements
                // outside the moved subtree.
                oldSigElemOwner.putIdentifier(id, (Element) storedIDs.get(id));
            }

        }
        catch (Exception e)
        {
            throw new DOMUtilsException("DOMUtils.05", e);
        }
    }

    /**
     * Schema validates an XMLSig element. For this purpose the sign element is imported in a stand alone document
     * by adding all in scope namespace declarations to the sign element itself.
     * <p>
     * The returned sign element is still member of the tree of schema validation parser.
     *
     * @param signatureElem
     *            an XML digital signature element.
     * @return a schema validated XML Signature element.
     */
    public Element schemaValidateSignatureElement(Element signatureElem, String noNamespaceSchemaLocation,
                                                  String schemaLocations) throws DOMUtilsException
    {
        Utils.checkArgForNull(signatureElem, "signatureDOMElem");
        // The format is checked up front so the tokenizer below always finds a location after each
        // namespace.
        Utils.checkArgForCondition(schemaLocations, !isValidSchemaLocationsArgument(schemaLocations));


        try
        {
            // The element is made self-contained so that its serialized form parses with the same
            // namespace bindings out of context.
            List decls = addInScopeNSDecls(signatureElem);

            // Serialize the signature. The signature will be attached to a stand alone document
            // to serialize. Remove namespace declarations afterwards (from scratch)
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            serializeElement(signatureElem, bout);
            ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
            // The declarations are removed right after serializing, so the caller's tree ends up
            // as it was.
            removeAddedNSDecls(signatureElem, decls);

            Element result;
            // Schemas added for this call live in the shared pool only until the end of the block,
            // so concurrent validations must not see each other's grammars.
            synchronized (grammarPreparser_)
            {
                // Grammars preparsed for this validation; those not pooled before are removed afterwards.
                Vector addedGrammars = new Vector();
                List pooledGrammars = java.util.Arrays.asList(grammarPool_.retrieveInitialGrammarSet(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI));

                try
                {
                    if (schemaLocations != null)
                    {
                        StringTokenizer tok = new StringTokenizer(schemaLocations, " ");
                        while (tok.hasMoreTokens())
                        {
                            // Consume namespace name.
                            tok.nextToken();
                            String location = tok.nextToken();
                            XMLInputSource nsSrc = new XMLInputSource(null, location, null);
                            Grammar g = grammarPreparser_.preparseGrammar(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI, nsSrc);

                            addedGrammars.add(g);
                        }
                    }

                    if (noNamespaceSchemaLocation != null)
                    {
                        XMLInputSource nonsSrc = new XMLInputSource(null, noNamespaceSchemaLocation, null);
                        Grammar g = grammarPreparser_.preparseGrammar(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI, nonsSrc);
                        addedGrammars.add(g);
                    }

                    // Create a parser configuration using the shared grammar pool.
                    BasicParserConfiguration parserConf = new IntegratedParserConfiguration(new SymbolTable(BIG_PRIME_), grammarPool_);
                    parserConf.setFeature(SAXFEATURE_NAMESPACE_PROCESSING_, true);
                    parserConf.setFeature(SAXFEATURE_VALIDATION_, true);
                    parserConf.setFeature(FEATURE_SCHEMA_VALIDATION_, true);

                    // Include the PSVI nodes.
                    parserConf.setFeature(FEATURE_INCLUDE_PSVI_NODES_, true);

                    // Disabled normalized values.
                    parserConf.setFeature(FEATURE_SCHEMA_NORMALIZED_VALUES_, false);
                    parserConf.setErrorHandler(new DOMUtilsXMLErrorHandler());

                    DOMParser dp = new DOMParser(parserConf);

                    dp.setFeature(FEATURE_DEFER_NODE_EXPANSION_, false);
                    dp.setFeature(SAXFEATURE_EXTERNAL_GENERAL_ENTITIES_, false);
                    dp.setFeature(SAXFEATURE_EXTERNAL_PARAMETER_ENTITIES_, false);
                    // The bytes were written as UTF-8 with no XML declaration, so the encoding is
                    // given here explicitly.
                    XMLInputSource src = new XMLInputSource(null, null, null, bin, "UTF-8");
                    dp.parse(src);


                    result = dp.getDocument().getDocumentElement();

                    // Remove the added namespace declarations.
                    removeAddedNSDecls(result, decls);
                }
                finally
                {
                    for (int i = 0; i < addedGrammars.size(); i++)
                    {
                        Grammar gram = (Grammar) addedGrammars.get(i);
                        // Grammars are removed also when preparsing or parsing throws.
                        if (!pooledGrammars.contains(gram))
                            grammarPool_.removeGrammar(gram.getGrammarDescription());
                    }
                }
            }

            return result;
        }
        catch (Exception e)
        {
            throw new DOMUtilsException("DOMUtils.04", e);
        }
    }

    /**
     * Serializes a document to a supplied output stream.
     */
    public static void serializeDocument(Document doc, OutputStream documentSurface) throws DOMUtilsException
    {

        Utils.checkArgForNull(doc, "doc");
        Utils.checkArgForNull(documentSurface, "documentSurface");

        try
        {
            OutputFormat out = new OutputFormat();
            out.setLineSeparator(IXSILConstants.NL_);
            out.setIndenting(false);
            out.setPreserveSpace(true);
            out.setOmitXMLDeclaration(false);
            out.setEncoding("UTF-8");
            XMLSerializer serializer = new XMLSerializer(new OutputStreamWriter(documentSurface, "UTF-8"), out);
            serializer.serialize(doc);
        }
        catch (Exception e)
        {
            throw new DOMUtilsException("DOMUtils.02", e);
        }
    }

    /**
     * Serializes an element to a supplied output stream.
     */
    public static void serializeElement(Element elem, OutputStream elementSurface) throws DOMUtilsException
    {

        Utils.checkArgForNull(elem, "elem");
        Utils.checkArgForNull(elementSurface, "elementSurface");

        try
        {


            OutputFormat out = new OutputFormat();

            out.setLineSeparator(IXSILConstants.NL_);
            out.setIndenting(false);
            out.setPreserveSpace(true);
            // The declaration is omitted because the element's bytes are parsed again as a
            // document fragment in schemaValidateSignatureElement.
            out.setOmitXMLDeclaration(true);
            out.setEncoding("UTF-8");

            XMLSerializer serializer = new XMLSerializer(new OutputStreamWriter(elementSurface, "UTF-8"), out);

            serializer.serialize(elem);
        }
        catch (Exception e)
        {
            throw new DOMUtilsException("DOMUtils.03", e);
        }
    }

    /**
     * Sets an attribute on an element.
     */
    public void setAttribute(Element elem, String namespace, String namespacePrefix, String localName, String value)
    {

        Utils.checkArgForNull(elem, "element");
        Utils.checkArgForNull(namespacePrefix, "namespacePrefix");
        // The prefix must be empty or end with ":", since it is joined directly to the local name;
        // e.g. "ds:" and "Id" give "ds:Id".
        Utils.checkArgForCondition("namespacePrefix", namespacePrefix.length() > 0 && !namespacePrefix.endsWith(":"));
        Utils.checkArgForNull(localName, "localName");

        Attr a;


        // The lookup is by namespace and local name, so an existing attribute keeps its old prefix
        // when updated.
        a = elem.getAttributeNodeNS(namespace, localName);
        if (a == null)
        {
            // A null value removes an existing attribute and never creates one.
            if (value != null)
            {
                Document doc = elem.getOwnerDocument();
                a = doc.createAttributeNS(namespace, namespacePrefix + localName);
                elem.setAttributeNodeNS(a);
                a.setValue(value);
            }

        }
        else
        {
            if (value == null)
                elem.removeAttributeNode(a);
            else
                a.setValue(value);
        }
    }

    /**
     * Unregisters an element as having a unique ID within a document.
     */
    public void unregisterID(Document owningDoc, String idValue) throws DOMUtilsException
    {
        Utils.checkArgForNull(owningDoc, "owningDoc");
        Utils.checkArgForNull(idValue, "idValue");

        if (!(owningDoc instanceof DocumentImpl))
            throw new DOMUtilsException("DOMUtils.07");

        CoreDocumentImpl cdoc = (CoreDocumentImpl) owningDoc;

        // Check whether an element with this ID is registered.
        Element reg = (Element) cdoc.getIdentifier(idValue);
        // An unknown ID is ignored rather than reported.
        if (reg == null)
            return;

        cdoc.removeIdentifier(idValue);
    }




    //========================================================================================================================
    //           INNER CLASSES
    //========================================================================================================================

    /**
     * A helper class acting as a SAX error handler. The messages are written to the debug log.
     * Additionally, an error handler can be configured to ignore warnings or errors.
     */
    protected class DOMUtilsSAXErrorHandler implements ErrorHandler
    {

        public void error(SAXParseException exception) throws SAXException
        {
            report("DOMUtils.ErrorHandler.reportErrors", exception);

        }

        public void fatalError(SAXParseException exception) throws SAXException
        {
            report("DOMUtils.ErrorHandler.reportFatalErrors", exception);
        }

        /**
         * Prints an error message to the log.
         *
         * @param property
         *            the property to consult.
         * @param exception
         *            the exception to print.
         */
        protected void printError(String property, SAXParseException exception)
        {
            if ("DOMUtils.ErrorHandler.reportWarnings".equals(property))
                IXSILInit.getDebugLogPrintStream().print("Warning");
            else if ("DOMUtils.ErrorHandler.reportErrors".equals(property))
                IXSILInit.getDebugLogPrintStream().print("Error");
            else
                IXSILInit.getDebugLogPrintStream().print("Fatal Error");

            IXSILInit.getDebugLogPrintStream().println(" processing XML data:");

            String systemId = exception.getSystemId();
            IXSILInit.getDebugLogPrintStream().println("  System ID: " + systemId);
            IXSILInit.getDebugLogPrintStream().println("  Line no: " + exception.getLineNumber());
            IXSILInit.getDebugLogPrintStream().println("  Column no: " + exception.getColumnNumber());
            IXSILInit.getDebugLogPrintStream().println("  Message: " + exception.getMessage());
            IXSILInit.getDebugLogPrintStream().flush();
        }

        protected void report(String property, SAXParseException exception) throws SAXException
        {
            // Only a value of exactly "true" or "false" counts; anything else, or a failed lookup,
            // falls back to the default below.
            String propVal = null;
            boolean isBooleanProperty = true;
            try
            {
                propVal = IXSILInit.getInitProperty(property);
                isBooleanProperty = "true".equals(propVal) || "false".equals(propVal);
            }
            catch (Exception e)
            {
                // A problem occurred getting the property from the init properties.
                isBooleanProperty = false;
            }

            if (isBooleanProperty)
            {
                if (IXSILInit.getPrintDebugLog())
                    printError(property, exception);
                // The property set to "true" makes a problem of that level abort parsing; "false"
                // only logs it.
                if ("true".equals(propVal))
                    throw exception;
            }
            else
            {
                if (IXSILInit.getPrintDebugLog())
                    printError(property, exception);
                // Without a usable property, only fatal errors are rethrown, and errors and
                // warnings are only logged.
                if ("DOMUtils.ErrorHandler.reportFatalErrors".equals(property))
                    throw exception;
            }
        }

        public void warning(SAXParseException exception) throws SAXException
        {
            report("DOMUtils.ErrorHandler.reportWarnings", exception);
        }

    } //DOMUtilsSAXErrorHandler

    /**
     * A helper class acting as an XMLErrorHandler. The error handler is used by XMLGrammarPreparser
     * to report errors and warnings occurred during parsing the XMLSignature schema documents.
     * The messages are written to the debug log.
     * Additionally, an error handler can be configured to ignore warnings or errors.
     */
    protected class DOMUtilsXMLErrorHandler implements XMLErrorHandler
    {

        protected static final int WARNING_ = 1;
        protected static final int ERROR_ = 2;
        protected static final int FATAL_ = 3;

        /**
         * Error method from {@link XMLErrorHandler}.
         */
        public void error(String domain, String key, XMLParseException exception) throws XNIException
        {
            if (report("DOMUtils.ErrorHandler.reportErrors", exception, ERROR_))
                throw exception;
        }

        /**
         * Fatal error method from {@link XMLErrorHandler}.
         */
        public void fatalError(String domain, String key, XMLParseException exception) throws XNIException
        {
            if (report("DOMUtils.ErrorHandler.reportFatalErrors", exception, FATAL_))
                throw exception;

        }

        /**
         * Prints an exception to the log.
         *
         * @param exception
         *            the exception to print.
         */
        protected void printException(XMLParseException exception, int level)
        {
            switch (level)
            {
                case WARNING_:
                    IXSILInit.getDebugLogPrintStream().print("Warning");
                    break;
                case ERROR_:
                    IXSILInit.getDebugLogPrintStream().print("Error");
                    break;
                case FATAL_:
                    IXSILInit.getDebugLogPrintStream().print("Fatal Error");
                    break;
            }
            IXSILInit.getDebugLogPrintStream().println(" processing XML data:");

            String systemId = exception.getExpandedSystemId();
            IXSILInit.getDebugLogPrintStream().println("  System ID: " + systemId);
            IXSILInit.getDebugLogPrintStream().println("  Line no: " + exception.getLineNumber());
            IXSILInit.getDebugLogPrintStream().println("  Column no: " + exception.getColumnNumber());
            IXSILInit.getDebugLogPrintStream().println("  Message: " + exception.getMessage());
            IXSILInit.getDebugLogPrintStream().flush();
        }

        /**
         * Identifies whether or not to rethrow the supplied XMLParseException.
         *
         * @param property
         *            the property to consult.
         * @param exception
         *            the exception to report.
         * @return true if the exception needs to be rethrown.
         */
        protected boolean report(String property, XMLParseException exception, int level)
        {
            String propVal = null;
            boolean isBooleanProperty = true;
            try
            {
                propVal = IXSILInit.getInitProperty(property);
                isBooleanProperty = "true".equals(propVal) || "false".equals(propVal);
            }
            catch (Exception e)
            {
                // A problem occurred getting the property from the init properties.
                isBooleanProperty = false;
            }

            if (isBooleanProperty)
            {
                if (IXSILInit.getPrintDebugLog())
                    printException(exception, level);
                return "true".equals(propVal);

            }

            if (IXSILInit.getPrintDebugLog())
                printException(exception, level);

            // The default matches the SAX handler: only fatal errors abort preparsing.
            return level == FATAL_;
        }

        /**
         * Warning method from {@link XMLErrorHandler}.
         */
        public void warning(String domain, String key, XMLParseException exception) throws XNIException
        {
            if (report("DOMUtils.ErrorHandler.reportWarnings", exception, WARNING_))
                throw exception;

        }

    } //DOMUtilsXMLErrorHandler

    /**
     * A wrapper class implementing the NodeList interface. All access is delegated to a supplied
     * list instance representing a Java list of XML nodes.
     */
    protected class NodeListImpl implements NodeList
    {

        /**
         * A {@link List} instance containing the nodes.
         */
        public List list_;

        /**
         * Creates a node list wrapping the supplied list; null yields an empty list.
         */
        public NodeListImpl(List list)
        {
            list_ = list;
            // A null list becomes empty, so getLength and item never fail on it.
            if (list_ == null)
                list_ = new ArrayList();
        }

        /**
         * Returns the number of nodes in this node-list.
         *
         * @return the number of nodes.
         */
        public int getLength()
        {
            return list_.size();
        }

        /**
         * Returns the node whose index equals specified value.
         */
        public Node item(int index)
        {
            // An index out of range returns null, as NodeList requires, instead of throwing.
            if (index < 0 || index >= list_.size())
                return null;

            return (Node) list_.get(index);

        }

    } //NodeListImpl
}
