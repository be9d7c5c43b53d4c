package iaik.ixsil.util;

import iaik.ixsil.exceptions.CanonicalXMLSerializerException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * This class implements the {@linkplain CanonicalXMLSerializerInterface} and the
 * {@linkplain ExclusiveCanonicalXMLSerializerInterface}.
 */
public class CanonicalXMLSerializerImpl
	implements
		CanonicalXMLSerializerInterface,
		ExclusiveCanonicalXMLSerializerInterface {

	protected static final int BEFORE_DOC_ELEMENT_ = 0;
	protected static final int IN_DOC_ELEMENT_ = 1;
	protected static final int AFTER_DOC_ELEMENT_ = 2;
	public static final int C14N_ = 0;
	public static final int EXCLUSIVE_C14N_ = 1;
	public static final String EXC_C14N_DEFAULT_NS_PREFIX_ = "#default";
	private static final char[] CR_XD = new char [] {'&', '#', 'x', 'D', ';'};
	private static final char[] CR_AMP = new char [] {'&', 'a', 'm', 'p', ';'};
	private static final char[] CR_X9 = new char [] {'&', '#', 'x', '9', ';'};
	private static final char[] CR_XA = new char [] {'&', '#', 'x', 'A', ';'};
	private static final char[] CR_LT = new char [] {'&', 'l', 't', ';'};
	private static final char[] CR_GT = new char [] {'&', 'g', 't', ';'};
	private static final char[] CR_QOUT = new char [] {'&', 'q', 'u', 'o', 't', ';'};
	private static final char[] PI_START = new char [] {'<', '?'};
	private static final char[] PI_END = new char [] {'?', '>'};
	private static final char[] CN_START = new char [] {'<', '!', '-', '-'};
	private static final char[] CN_END = new char [] {'-', '-', '>'};
	private static final char[] DEF_NS_DECL = new char [] {' ', 'x', 'm', 'l', 'n', 's', '=', '"', '"'};

	protected int canonMode_;   // the canonicalization mode used for canonicalizing
	protected boolean omitComments_; // whether to omit comments in the serialization result
	protected NodeList allOutputNodesList_; // DOM NodeList containing all nodes to serialize
	protected HashMap allOutputNodesMap_; // map of all nodes to serialize (each node maps to itself)
	protected NodeIterator allNodesIterator_; // DOM NodeIterator for going through the whole DOM doc
	protected Map namespaceAndXMLAxes_; // axes information
	/**
	 * The current position of the serialization process/of the serialization
	 * algorithm. Constants for the three possible positions/states are defined
	 * in this class. The position/state is important for placement of linefeeds.
	 */
	protected int processingPosition_;
	/**
	 * Used as a sink by the Canonical XML serialization algorithm.
	 */
	protected CharArrayWriter serializationResultSink_;
	/**
	 * Namespace prefixes that are always treated inclusively by the Exclusive
	 * Canonical XML serialization algorithm (see W3C Rec: "Exclusive XML
	 * Canonicalization, Version 1.0"). It is initialized from a space separated
	 * list of namespace prefixes, the InclusiveNamespaces PrefixList parameter.
	 * The token #default stands for the default namespace.
	 */
	protected HashMap inclusiveNamespacePrefixMap_;

	protected class AttributeComparator implements Comparator {

		/**
		 * Compares its two arguments ob1 and ob2, for order. Returns a negative
		 * integer, zero, or a positive integer as the first argument is less than,
		 * equal to, or greater than the second. In this comparator ob1 and ob2 are
		 * expected to be of type <code>Attr</code> <br>
		 */
		public int compare(Object ob1, Object ob2) {
			Attr a1 = (Attr) ob1;
			Attr a2 = (Attr) ob2;

			int res = 0;

			String prim1 = getPrimaryKey(a1);
			String prim2 = getPrimaryKey(a2);

			if ((prim1 == null) && (prim2 == null)) {
				res = 0;
			}
			else if ((prim1 == null) && (prim2 != null)) {
				res = -1;
			}
			else if ((prim1 != null) && (prim2 == null)) {
				res = 1;
			}
			else {
				// check primary keys
				res = (prim1.compareTo(prim2));
			}

			if (res != 0) {
				return res;
			}
			// check secondary key and return result
			String sec1 = a1.getLocalName();
			if (sec1 == null) {
				sec1 = a1.getName();
			}
			String sec2 = a2.getLocalName();
			if (sec2 == null) {
				sec2 = a2.getName();
			}
			return sec1.compareTo(sec2);
		}

		protected String getPrimaryKey(Attr a) {
			String res = null;

			if (a.getPrefix() != null) {
				// A prefixed attribute whose prefix has no xmlns declaration on any ancestor
				// causes an IXSILRuntimeException rather than a sort with a missing key.
				res = resolvePrefix(a);
				if (res == null) {
					Object[] exArgs = {a.getPrefix()};
					throw new IXSILRuntimeException("IXSILRuntime.03", exArgs);
				}
			}
			return res;
		}

		protected String resolvePrefix(Attr a) {
			String res = null;

			String prefix = a.getPrefix();

			// prefix "xml" is by default bound to the "http://www.w3.org/XML/1998/namespace" URI
			// see W3C Rec-xml-names
			if ("xml".equals(prefix)) {
				return "http://www.w3.org/XML/1998/namespace";
			}

			Node n = a.getOwnerElement();
			while ((n != null) && (n.getNodeType() == Node.ELEMENT_NODE)) {
				Element el = (Element) n;
				// Only explicit xmlns:prefix attributes are searched; the xml prefix is handled
				// before this loop because it is never declared.
				Attr nsAttr = el.getAttributeNode("xmlns:" + prefix);
				if (nsAttr != null) {
					res = nsAttr.getNodeValue();
					break;
				}
				n = n.getParentNode();
			}
			return res;
		}
	}

	/**
	 * Realizes namespace attribute comparison according to the lexicographic
	 * order of the prefixes to which they have been applied Default namespace
	 * declaration attribute (empty prefix) is less than any other namespace
	 * declaration attribute when compared. All other namespace declaration
	 * attributes are compared according to the lexicographic order of the prefix
	 * they declare.
	 */
	protected class NSAttributeComparator implements Comparator {

		/**
		 * This method compares its two arguments ob1 and ob2, for order. Returns a
		 * negative integer, zero, or a positive integer as the first argument is
		 * less than, equal to, or greater than the second. In this comparator ob1
		 * and ob2 are expected to be of type <code>Attr</code> <br>
		 */
		public int compare(Object ob1, Object ob2) {
			Attr a1 = (Attr) ob1;
			Attr a2 = (Attr) ob2;

			String prefix1 = a1.getPrefix();
			String prefix2 = a2.getPrefix();

			if ((prefix1 == null) && (prefix2 == null)) {
				return 0;
			}
			else if ((prefix1 == null) && (prefix2 != null)) {
				return -1;
			}
			else if ((prefix1 != null) && (prefix2 == null)) {
				return 1;
			}
			else {
				// For prefixed declarations the local name is the declared prefix, e.g. "xmlns:a"
				// compares by "a"; the unprefixed "xmlns" sorts first.
				return a1.getLocalName().compareTo(a2.getLocalName());
			}

		}
	}

	protected CanonicalXMLSerializerImpl(NodeList allOutputNodesList,
			int canonMode, boolean omitComments,
			String inclusiveNamespacePrefixes) {
		// the actual instance to be canonicalized is the set of nodes marked as
		// output nodes.
		allOutputNodesList_ = allOutputNodesList;
		canonMode_ = canonMode;
		omitComments_ = omitComments;

		// An empty or null node list leaves every map null; serialize() checks allOutputNodesMap_
		// for null and returns an empty stream before any other member is touched.
		if ((allOutputNodesList_ == null) || (allOutputNodesList_.getLength() == 0)) {
			allOutputNodesMap_ = null;
			allNodesIterator_ = null;
			namespaceAndXMLAxes_ = null;
			inclusiveNamespacePrefixMap_ = null;
			return;
		}
		// NodeList to HashMap
		allOutputNodesMap_ = new HashMap();
		for (int x = 0; x < allOutputNodesList_.getLength(); x++) {
			allOutputNodesMap_.put(allOutputNodesList_.item(x), allOutputNodesList_.item(x));
		}

		// the node set may represent any part of an XML document (attributes, PIs,..)
		// iterating over that nodes is therefore easier by iterating over the whole
		// document and skipping those nodes that are not part of the given set.
		Node node = allOutputNodesList_.item(0);
		// The document is taken from the first node only; all nodes of the list are assumed to
		// belong to that same document.
		Document doc = (node.getNodeType() == Node.DOCUMENT_NODE)? (Document) node : node.getOwnerDocument();
		allNodesIterator_ = DOMUtils.getDocumentTraversal(doc).createNodeIterator(
				doc,
				NodeFilter.SHOW_ALL,
				null,
				true);

		// computes and caches namespace information.
		namespaceAndXMLAxes_ = computeNamespaceAndXMLAxes(doc);

		if (canonMode_ == EXCLUSIVE_C14N_) {
			inclusiveNamespacePrefixMap_ = new HashMap();
			if (inclusiveNamespacePrefixes != null) {

				StringTokenizer st = new StringTokenizer(inclusiveNamespacePrefixes, " ");
				while (st.hasMoreTokens()) {
					// Only the keys matter; a value of null marks presence. "#default" stands for
					// the default namespace, e.g. "#default ds" keeps both the default and the ds
					// declarations inclusive.
					inclusiveNamespacePrefixMap_.put(st.nextToken(), null);
				}

			}
		}
	}

	/**
	 * Checks whether any namespace declaration in the output binds a prefix to
	 * a relative URI. If so, the method throws a CanonicalXMLSerializerException.
	 *
	 * @throws CanonicalXMLSerializerException
	 *             if any relative namespace declaration can be found or the
	 *             namespace name contains an illegal URI.
	 */
	protected void checkForRelativeNamespaceURIs()
		throws CanonicalXMLSerializerException {
		Attr attr = null;
		try {
			for (int x = 0; x < allOutputNodesList_.getLength(); x++) {

				if (allOutputNodesList_.item(x).getNodeType() == Node.ATTRIBUTE_NODE) {
					attr = (Attr) allOutputNodesList_.item(x);
					if (isNSAttribute(attr)) {
						// parsing fails with a URIException for an illegal URI
						URI nsURI = new URI(attr.getValue());
						if (!nsURI.isEmpty() && !nsURI.isAbsolute()) {
							Object[] exArgs = {attr.getName(), attr.getValue()};
							throw new CanonicalXMLSerializerException(
									"CanonicalXMLSerializer.01", exArgs);
						}
					}
				}
			}
		}
		catch (URIException e) {
			// attr is set before URI parsing, so it names the declaration whose value failed to
			// parse.
			Object[] exArgs = {attr.getName(), attr.getValue()};
			throw new CanonicalXMLSerializerException("CanonicalXMLSerializer.02", exArgs, e);
		}
	}

	/**
	 * computes namespace nodes and XML axes for each Element node in the
	 * document.The result will be Map containing the Element nodes as key.
	 *
	 * @param doc
	 *            the XML document for which the namespace nodes and XML axes
	 *            should be computed
	 */
	protected Map computeNamespaceAndXMLAxes(Document doc) {

		HashMap result = new HashMap();
		NodeIterator ni = DOMUtils.getDocumentTraversal(doc).createNodeIterator(
				doc,
				NodeFilter.SHOW_ALL,
				null,
				true);
		Node n = ni.nextNode(); // start node
		while (n != null) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {

				Element el = (Element) n;
				NamedNodeMap attrs = el.getAttributes();
				HashMap nsAttrs;
				HashMap xmlAxes;

				// Ancestors are visited before descendants by the iterator, so the parent's entry
				// is already in result when a child is reached; the document element starts with
				// empty maps.
				if (el == el.getOwnerDocument().getDocumentElement()) {
					// document element gets a newly created Namespace Nodes
					// hashmap and a empty XML axes hashmap
					nsAttrs = new HashMap(attrs.getLength());
					xmlAxes = new HashMap(attrs.getLength());

				}
				else {
					// get namespace nodes and XML axes from parent
					Vector namespaceAndXMLAxes = (Vector) result.get((Element) el.getParentNode());
					// namespace nodes
					nsAttrs = new HashMap((HashMap) namespaceAndXMLAxes.get(0));

					// XML axes (xml:lang, xml:space,..)
					xmlAxes = new HashMap((HashMap) namespaceAndXMLAxes.get(1));
				}
				for (int x = 0; x < attrs.getLength(); x++) {
					Attr attr = (Attr) attrs.item(x);
					String attrName = attr.getName();

					if (attrName.equals("xmlns") || attrName.startsWith("xmlns:")) {
						// Keys are the full attribute name, e.g. "xmlns:ds" or "xmlns", so a
						// nearer declaration of the same prefix replaces the inherited one.
						nsAttrs.put(attrName, attr);
					}

					if (attrName.startsWith("xml:")) {
						xmlAxes.put(attrName, attr);
					}
				}

				// Index 0 holds the namespace axis, index 1 the xml: attribute axis;
				// getOutputNSAttrs may append index 2, the declarations actually rendered at that
				// element in exclusive mode, which descendants read.
				Vector namespaceAndXMLAxes = new Vector(2);
				namespaceAndXMLAxes.add(0, nsAttrs);
				namespaceAndXMLAxes.add(1, xmlAxes);
				result.put(el, namespaceAndXMLAxes);
			}
			n = ni.nextNode();
		}

		return result;
	}

	public static CanonicalXMLSerializerInterface getCanonicalXMLSerializer(
			NodeList allOutputNodesList,
			boolean omitComments) {
		return new CanonicalXMLSerializerImpl(allOutputNodesList, C14N_, omitComments, null);
	}

	public static ExclusiveCanonicalXMLSerializerInterface getExclusiveCanonicalXMLSerializer(
			NodeList allOutputNodesList,
			String inclusiveNamespacePrefixes,
			boolean omitComments) {
		return new CanonicalXMLSerializerImpl(allOutputNodesList, EXCLUSIVE_C14N_, omitComments, inclusiveNamespacePrefixes);
	}

	/**
	 * Returns the output ancestor elements of an Element, nearest first.
	 */
	protected Vector getOutputAncestors(Element el) {
		Vector result = new Vector();
		Element ancestor = getOutputParent(el);
		while (ancestor != null) {
			result.add(ancestor);
			ancestor = getOutputParent(ancestor);
		}
		return result;
	}

	/**
	 * Computes the actually included attribute nodes within the given element.
	 *
	 * @param el
	 *            the Element for which the output attributes should be
	 *            computed.
	 * @return a sorted set of Attr nodes
	 */
	protected SortedSet getOutputAttrs(Element el) {
		ArrayList tmpResult = new ArrayList();

		// In C14N mode an orphan output element, one whose parent is not output, inherits the xml:
		// attributes in scope at its parent; its own xml: attributes replace inherited ones of the
		// same name.
		if ((canonMode_ == C14N_) && (isOrphan(el)) && (allOutputNodesMap_.containsKey(el))) {
			// if an element is an orphan, then it inherits all attributes from its document order ancestors in the XPath model.
			// this node set has to be added to the actual attribute node set.
			HashMap attrsToRecheck = new HashMap();

			if (!isDocumentElement(el)) {

				Element parentEl = (Element) el.getParentNode();
				Vector v = (Vector) namespaceAndXMLAxes_.get(parentEl);

				// the (shallow copy) of a HashMap containing all include XML attributes 
				// of the parent element is the basis for the attrsToRecheck Set.
				attrsToRecheck = (HashMap) (((HashMap) v.get(1)).clone()); 

			} // else element is document element = top level element -> attrsToRecheck is empty

			NamedNodeMap nnm = el.getAttributes();
			// attributes contained within the element will overwrite conflicting 
			// attributes from the parent

			for (int x = 0; x < nnm.getLength(); x++) {
				Attr attr = (Attr) nnm.item(x);
				// if there are any XML attributes in the orphan node these attributes 
				// will overwrite any attr from the attrsToRecheck Set
				if (isXMLAttribute(attr)) {
					// Removing here and re-adding below only when the element's own attribute is
					// an output node means an own xml: attribute that is not output suppresses the
					// inherited one too.
					attrsToRecheck.remove(attr.getNodeName());
				}  
			}

			// add all non namespace attributes of the element which are part of the output
			for (int x = 0; x < nnm.getLength(); x++) {
				Attr attr = (Attr) nnm.item(x);

				if (!isNSAttribute(attr) && allOutputNodesMap_.containsKey(attr)) {
					attrsToRecheck.put(attr.getNodeName(), attr);
				}
			} // end for attributes of the element


			// own output attributes together with the inherited XML attributes
			tmpResult.addAll(attrsToRecheck.values());

		} else {
			// element is not orphan or not in C14N mode;
			// all (non NS) attributes of the element which are in the outputNodes set are added
			NamedNodeMap nnm = el.getAttributes();
			for (int x = 0; x < nnm.getLength(); x++) {
				Attr attr = (Attr) nnm.item(x);
				// add all non namespace attributes to the attribute set
				if ((allOutputNodesMap_.containsKey(attr)) && (!isNSAttribute(attr))) {
					tmpResult.add(attr);
				}		   
			}
		}


		// AttributeComparator orders by namespace URI first (unqualified attributes first, since a
		// null URI sorts lowest), then by local name; attributes comparing equal would collapse in
		// the TreeSet.
		SortedSet result= new TreeSet(new AttributeComparator());
		result.addAll(tmpResult);
		return result;
	}

	/**
	 * Computes the actually included namespace attribute nodes within the
	 * given element.
	 *
	 * @param el
	 *            the Element for which the output namespace attributes should
	 *            be computed.
	 * @return a sorted set of namespace Attribute nodes,
	 */
	protected SortedSet getOutputNSAttrs(Element el) {

		HashMap result = new HashMap();

		// collect the namespace nodes in scope of the element which are part
		// of the output
		Vector v = (Vector) namespaceAndXMLAxes_.get(el); 
		HashMap nsAxis = (HashMap) v.get(0);
		Iterator it = nsAxis.values().iterator();
		while (it.hasNext()) {
			Node namespaceNode = (Attr) it.next();

			if (allOutputNodesMap_.containsKey(namespaceNode)) {
				result.put(namespaceNode.getNodeName(), namespaceNode);
			}
		}    	

		// no default namespace declaration in the output for this element
		if (result.get("xmlns") == null) {
			// In this block xmlns="" is synthesized when the element is output but the default
			// namespace would otherwise stay inherited from a non-empty declaration rendered at
			// the output parent.
			boolean xmlNSAttrEmptyOutputIsVisiblUtilized = true;
			Element outputParent = getOutputParent(el);
			if (outputParent != null) {
				Vector parentAxes = (Vector) namespaceAndXMLAxes_.get(outputParent); 
				HashMap parentNSAxis = (HashMap) parentAxes.get(0);
				Attr xmlNSAttrNodeFromParent =  (Attr) parentNSAxis.get("xmlns");

				// no reset needed if the output parent has no non-empty
				// default namespace declaration in the output
				if ( (xmlNSAttrNodeFromParent == null) ||
						xmlNSAttrNodeFromParent.getValue().equals("") || 
						!allOutputNodesMap_.containsKey(xmlNSAttrNodeFromParent)) { 
					xmlNSAttrEmptyOutputIsVisiblUtilized = false;
				}   
			} 
			else {
				// no output parent
				xmlNSAttrEmptyOutputIsVisiblUtilized = false; 
			}	

			if ((( allOutputNodesMap_.containsKey(el)) &&
					(xmlNSAttrEmptyOutputIsVisiblUtilized))) {	
				// the output parent declares a non-empty default namespace, so
				// the default namespace is reset with xmlns="" for this element
				Document doc = el.getOwnerDocument();
				// The synthesized attribute is created on the owner document but never attached to
				// it, so the DOM itself is unchanged.
				Attr emptyDefaultNsDecl = doc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns");
				emptyDefaultNsDecl.setNodeValue("");
				// ...add it to the output nsAttr map
				result.put(emptyDefaultNsDecl.getNodeName(), emptyDefaultNsDecl);
			}
		}


		// if xml is declared to "http://www.w3.org/XML/1998/namespace" it is removed

		Attr xml = (Attr) result.get("xmlns:xml"); 
		if ((xml != null) && xml.getNodeValue().equalsIgnoreCase("http://www.w3.org/XML/1998/namespace")) {
			result.remove("xmlns:xml"); 
		}  



		Iterator i = result.values().iterator();
		Vector nodesToRemove = new Vector();
		Attr attr;
		while (i.hasNext()) {
			attr = (Attr) i.next();

			// This branch is exclusive mode for prefixes not named in the InclusiveNamespaces
			// list; the else branch applies inclusive rules, used both for C14N and for listed
			// prefixes.
			if ((canonMode_ != C14N_) &&
					// the InclusiveNamespaces PrefixList does not contain the prefix
					(!inclusiveNamespacePrefixMap_.containsKey(attr.getLocalName())) &&
					// and the default namespace is not included via "#default"
					((!"xmlns".equals(attr.getLocalName()) ||
							!inclusiveNamespacePrefixMap_.containsKey(EXC_C14N_DEFAULT_NS_PREFIX_)))
					) {
				// Exclusive C14N: only visibly utilized namespace declarations
				// are output
				Vector outputAncestors = getOutputAncestors(el);

				// xmlns="" is only kept if the nearest output ancestor rendering
				// a default namespace renders a non-empty one
				if (attr.getNodeName().equals("xmlns") && attr.getNodeValue().equals("")) {
					boolean removeEmptyDefaultNs = true;
					Attr ancestorXMLNSAttrNode = null;
					for (int x = 0; (x < outputAncestors.size()) && (ancestorXMLNSAttrNode == null); x++) {
						Element ancestor = (Element) outputAncestors.get(x);
						Vector anscestorV = (Vector) namespaceAndXMLAxes_.get(ancestor); 
						HashMap ancestorNSAttrAxis = (anscestorV.size() > 2) ? (HashMap) anscestorV.get(2) : new HashMap();
						ancestorXMLNSAttrNode = (Attr) ancestorNSAttrAxis.get(attr.getNodeName());

						if ((ancestorXMLNSAttrNode != null) && 
								!"".equals(ancestorXMLNSAttrNode.getNodeValue())) {
							removeEmptyDefaultNs = false;
						}
					} 
					if (removeEmptyDefaultNs) {
						nodesToRemove.add(attr); 
					}      
				}


				// if actual element is part of the output and the ns attr is
				// visibly utilized, it is kept unless an equal declaration is
				// already rendered at an output ancestor
				if ((allOutputNodesMap_.containsKey(el)) && 
						isVisiblyUtilized(attr.getLocalName(), el)) { 
					boolean outputNSAttrIsInheritedEqual = false;
					boolean outputNSAttrIsOverwritten = false;
					Node outputNSAttrNodeFromAnscestor = null;

					// merge the namespace declarations rendered at the output ancestors,
					// nearer ancestors overriding farther ones
					HashMap outputInheritedNSAxis = new HashMap();
					// Iterating from the farthest ancestor to the nearest lets nearer rendered
					// declarations override farther ones in the merged map.
					for (int x = (outputAncestors.size() - 1); x >= 0; x--) {
						Element anscestor = (Element) outputAncestors.get(x);
						Vector anscestsorV = (Vector) namespaceAndXMLAxes_.get(anscestor); 
						if (anscestsorV.size() > 2) {
							HashMap tempNSAttrAxis = (HashMap) anscestsorV.get(2); 
							outputInheritedNSAxis.putAll(tempNSAttrAxis);
						} 	
					} 
					outputNSAttrNodeFromAnscestor = (Attr) outputInheritedNSAxis.get(attr.getNodeName());		

					if ((outputNSAttrNodeFromAnscestor != null) && 
							outputNSAttrNodeFromAnscestor.getNodeValue().equals(attr.getNodeValue())) {
						outputNSAttrIsInheritedEqual = true;
					}

					// A declaration equal to an inherited rendered one is dropped only if the
					// nearest ancestor that visibly utilizes the prefix still renders that same
					// value; otherwise it is rendered again.
					if (outputNSAttrIsInheritedEqual) {
						outputNSAttrIsOverwritten = true;
						// the nearest output ancestor visibly utilizing the prefix
						// decides whether the equal declaration is still in effect
						for (int x = 0; x < outputAncestors.size(); x++) {
							Element anscestor = (Element) outputAncestors.get(x);

							if (isVisiblyUtilized(attr.getLocalName(), anscestor)) {
								Vector ancestorAxes = (Vector) namespaceAndXMLAxes_.get(anscestor); 
								HashMap nsAttrAxis = (HashMap) ancestorAxes.get(0);
								Attr outputNSAttrNodeFromAncestor = (Attr) nsAttrAxis.get(attr.getNodeName());
								if ((outputNSAttrNodeFromAncestor != null) && 
										allOutputNodesMap_.containsKey(outputNSAttrNodeFromAncestor) &&
										outputNSAttrNodeFromAncestor.getValue().equals(attr.getValue())) {
									outputNSAttrIsOverwritten = false;
								}
								break;
							}
						}
					}		
					if (! (outputNSAttrIsInheritedEqual && !outputNSAttrIsOverwritten)) { 
						// ok we keep it but must add it to the "inherited 
						// namespace axis" of the element

						HashMap outputInheritedNSAxis2;		
						// The rendered declaration is recorded at index 2 of this element's axes
						// so descendants processed later see it; this state persists per
						// serializer, so serialize() is meant to run once.
						v= (Vector) namespaceAndXMLAxes_.get(el);
						if (v.size() > 2) {
							outputInheritedNSAxis2 = (HashMap) v.get(2); 
						} else {
							// allocate and add axes for inherited (from ancestors) namespaces
							outputInheritedNSAxis2 = new HashMap(nsAxis.size()); 
							v.add(outputInheritedNSAxis2);
						}   

						outputInheritedNSAxis2.put(attr.getNodeName(), attr);	
					} else {
						nodesToRemove.add(attr); // remove equal inherited namespaces	
					}
				} else {
					// remove all non visible utilized output namespace attributes
					// or those which are not part of the actual element
					nodesToRemove.add(attr);
				}
			} else {
				Node outputNSAttrFromAnscestor = null;
				Element ownerElement = getOutputParent(el);
				if (ownerElement != null) {
					Vector anscestorV = (Vector) namespaceAndXMLAxes_.get(ownerElement); 
					HashMap nsAttrAxis = (HashMap) anscestorV.get(0);
					// check if there is an output node with a value of the same 
					// prefix from the output parent
					outputNSAttrFromAnscestor = (Attr) nsAttrAxis.get(attr.getNodeName());

					// if the output parent already renders an equal declaration,
					// it is not repeated here
					if ((outputNSAttrFromAnscestor != null) && allOutputNodesMap_.containsKey(outputNSAttrFromAnscestor) &&
							(outputNSAttrFromAnscestor.getNodeValue().equals(attr.getNodeValue()))) {		    			    		
						nodesToRemove.add(attr);
					}
				}
				// remove the empty xmlns="" default namespace declaration if
				// the output parent has no non-empty default namespace
				if ((attr.getNodeName().equals("xmlns") && attr.getNodeValue().equals("")) && 
						(outputNSAttrFromAnscestor == null ||
								"".equals(outputNSAttrFromAnscestor.getNodeValue()))) {
					nodesToRemove.add(attr);
				}
			}
		}

		// Removal happens after iteration so the HashMap is not modified while being iterated;
		// duplicates in nodesToRemove only remove an already missing key.
		for (int x=0; x < nodesToRemove.size(); x++) {
			result.remove(((Attr) nodesToRemove.get(x)).getNodeName());
		}

		TreeSet ts = new TreeSet(new NSAttributeComparator());
		ts.addAll(result.values());
		return ts;
	}

	/**
	 * Returns the nearest ancestor element of the given element that is part
	 * of the output, or null if there is none.
	 */
	protected Element getOutputParent(Element el) {
		if (isDocumentElement(el)) {
			return null;
		}
		Node n = el.getParentNode();

		// Climbs past non-output ancestors; reaching the document node means no output ancestor
		// exists, returned as null.
		while ((n != el.getOwnerDocument()) && !(allOutputNodesMap_.containsKey(n))) {
			n = n.getParentNode();
		}
		if ( (n == el.getOwnerDocument()) ) { 
			n = null;
		}
		return (Element) n; 
	}

	protected boolean isDocumentElement(Element el) {
		return (el == el.getOwnerDocument().getDocumentElement());
	}

	protected boolean isNSAttribute(Attr a) {
		String name = a.getName();
		return name.equals("xmlns") || name.startsWith("xmlns:");
	}

	/**
	 * Checks whether an element is orphan.
	 *
	 * @param el
	 *            the Element for which the orphan status should be checked.
	 * @return true, if the given element is orphan, otherwise false.
	 */
	protected boolean isOrphan(Element el) {
		if (isDocumentElement(el)) {
			return false;
		}
		Node n = el.getParentNode();

		// The parent of a non-document element is an element, so an element is an orphan exactly
		// when its parent is not an output node.
		if (!allOutputNodesMap_.containsKey(n)) {
			return true;
		}

		return false;
	}

	/*
	 * Returns true if the prefix is utilized by the element itself or by one
	 * of its non namespace attributes in the node set.
	 */
	protected boolean isVisiblyUtilized(String nsOrAttributePfx, Element el) {
		// the default namespace is utilized by an unprefixed element
		if (nsOrAttributePfx.equals("xmlns") && 
				(el.getPrefix() == null)) { 
			return true;	
		}

		if (nsOrAttributePfx.equals(el.getPrefix())) {
			return true;
		}

		NamedNodeMap attributes = el.getAttributes();
		for (int y = 0; y < attributes.getLength(); y++) {
			Attr attr = (Attr) attributes.item(y);

			// Prefixes of attributes in the node set count, but namespace declarations themselves
			// do not utilize the prefix they declare.
			if ( ! isNSAttribute(attr) && allOutputNodesMap_.containsKey(attr) &&
					nsOrAttributePfx.equals(attributes.item(y).getPrefix())) {
				return true;
			}
		}
		return false;
	}

	protected boolean isXMLAttribute(Attr a) {
		return a.getName().startsWith("xml:");
	}

	public InputStream serialize() throws CanonicalXMLSerializerException {

		if (allOutputNodesMap_ == null) {
			// canonicalization of an empty node-set returns an empty stream
			// by definition.
			return new ByteArrayInputStream(new byte[0]);
		}

		// Every xmlns attribute in the node set must hold an empty or absolute URI; a relative one
		// aborts serialization before any output is produced.
		checkForRelativeNamespaceURIs();

		processingPosition_ = BEFORE_DOC_ELEMENT_;
		serializationResultSink_ = new CharArrayWriter();
		serialize(null);

		try {
			String result = serializationResultSink_.toString();	    
			// The sink holds characters; the canonical form is emitted as UTF-8 bytes.
			return new ByteArrayInputStream(result.getBytes("UTF8"));
		} catch (Exception e) { // should never happen
			throw new IXSILRuntimeException("IXSILRuntime.01");
		} // end try
	}

	/**
	 * Serializes the nodes delivered by the allNodesIterator_.
	 *
	 * @param parent
	 *            if not null, serialization stops at the first node that is
	 *            not a child of this node; that node is pushed back to the
	 *            iterator.
	 */
	protected void serialize(Node parent) {
		try {
			boolean stop = false;
			// iterate over all nodes under the node referenced by allNodesIterator_
			// until this node is processed
			Node node = allNodesIterator_.nextNode();
			while ((node != null) && (!stop)) {
				switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
					Element element = (Element) node;
					if (element
							== element.getOwnerDocument().getDocumentElement()) {

						// processingPosition_ is set before the element is serialized, so comments
						// and PIs inside the document element get no line feeds, and after it
						// returns AFTER_DOC_ELEMENT_ makes following comments and PIs start with a
						// line feed.
						processingPosition_ = IN_DOC_ELEMENT_;
					}

					// Nodes that are not output nodes still drive the recursion: a non-output
					// element is walked so that its output descendants are emitted, only its own
					// tags and attributes being suppressed.
					if ((parent != null) && (node.getParentNode() != parent)) {
						stop = true;
						if (parent != null) {
							allNodesIterator_.previousNode();
						}
					}
					else {
						serializeElement(element);

						if (element
								== element.getOwnerDocument()
								.getDocumentElement()) {

							processingPosition_ = AFTER_DOC_ELEMENT_;
						}
					}
					break;
				case Node.PROCESSING_INSTRUCTION_NODE:
					ProcessingInstruction pi = (ProcessingInstruction) node;

					if ((parent != null) && (pi.getParentNode() != parent)) {
						stop = true;
						if (parent != null) {
							allNodesIterator_.previousNode();
						}
					}
					else if (allOutputNodesMap_.containsKey(node)) {
						serializeProcessingInstruction(pi);
					}
					break;
				case Node.COMMENT_NODE:
					Comment comment = (Comment) node;

					if ((parent != null) && (comment.getParentNode() != parent)) {
						stop = true;
						if (parent != null) {
							allNodesIterator_.previousNode();
						}
					}
					else if (allOutputNodesMap_.containsKey(node)) {
						serializeComment(comment);
					}
					break;
				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					if ((parent != null) && (node.getParentNode() != parent)) {
						stop = true;
						if (parent != null) {
							allNodesIterator_.previousNode();
						}
					}
					else if (allOutputNodesMap_.containsKey(node)) {
						// the node stands for the run of adjacent text and CDATA nodes it starts
						for (Node n = node; n == node || (n != null && !allOutputNodesMap_.containsKey(n)
								&& (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)); n = n.getNextSibling()) {
							serializeText(n);
						}
					}
					break;
				case Node.DOCUMENT_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE:
				default:
				}
				if (!stop) {
					node = allNodesIterator_.nextNode();
				}
			}
		}
		catch (IOException ex) { // should never happen
			throw new IXSILRuntimeException("IXSILRuntime.01");
		} // end try
	}

	protected void serializeAttribute(Attr attr) throws IOException {
		serializationResultSink_.write(' ');
		serializationResultSink_.write(attr.getNodeName());
		serializationResultSink_.write('=');
		serializationResultSink_.write('\"');

		String value = attr.getNodeValue();
		if ((value != null) && (value.length() > 0)) {
			int i = 0, j = 0;

			// j marks the start of the pending run of unescaped characters; each special character
			// flushes value[j..i) and then its reference, e.g. "a<b" writes "a", "&lt;", then "b"
			// after the loop.
			for (; i < value.length(); i++) {
				switch (value.charAt(i)) {
				case 0x9:
					serializationResultSink_.write(value, j, i - j);
					j = i + 1;
					serializationResultSink_.write(CR_X9);
					break;
				case 0xa:
					serializationResultSink_.write(value, j, i - j);
					j = i + 1;
					serializationResultSink_.write(CR_XA);
					break;
				case 0xd:
					serializationResultSink_.write(value, j, i - j);
					j = i + 1;
					serializationResultSink_.write(CR_XD);
					break;
				// In attribute values tab, line feed and carriage return become character
				// references so they survive attribute-value normalization; '>' is left as is.
				case 60: // < => &lt;
					serializationResultSink_.write(value, j, i - j);
					j = i + 1;
					serializationResultSink_.write(CR_LT);
					break;
				case 34: // " => &quot;
					serializationResultSink_.write(value, j, i - j);
					j = i + 1;
					serializationResultSink_.write(CR_QOUT);
					break;
				case 38: // & => &amp;
					serializationResultSink_.write(value, j, i - j);
					j = i + 1;
					serializationResultSink_.write(CR_AMP);
				}
			}
			if (j < i) {
				serializationResultSink_.write(value, j, i - j);
			}
		}
		serializationResultSink_.write('\"');
	}

	/**
	 * Called to serialize a Comment node.
	 *
	 * @param comment
	 *            the Comment node.
	 */
	protected void serializeComment(Comment comment) throws IOException {

		// With omitComments_ set, comments in the node set are skipped entirely, including their
		// line feeds.
		if (omitComments_) {
			return;
		}

		// Outside the document element, comments and PIs are separated from it by a line feed:
		// before it the line feed follows the node, after it the line feed precedes it.
		if (processingPosition_ == AFTER_DOC_ELEMENT_) {
			serializationResultSink_.write("\n");
		}

		serializationResultSink_.write(CN_START);
		serializationResultSink_.write(comment.getNodeValue());
		serializationResultSink_.write(CN_END);

		if (processingPosition_ == BEFORE_DOC_ELEMENT_) {
			serializationResultSink_.write("\n");
		}
	}

	/**
	 * Called to serialize an Element node.
	 *
	 * @param element
	 *            the Element node.
	 */
	protected void serializeElement(Element element) throws IOException {
		boolean isMarkedAsOutputNode = allOutputNodesMap_.containsKey(element);

		// A non-output element still has its namespace and attribute sets computed, since output
		// attributes of a non-output element are written after no tag.
		if (isMarkedAsOutputNode) {
			serializationResultSink_.write('<');
			serializationResultSink_.write(element.getNodeName());
		}

		// namespace attributes
		Set outputNSAttrs = this.getOutputNSAttrs(element);
		Iterator it = outputNSAttrs.iterator();
		while (it.hasNext()) {
			Attr ns = (Attr) it.next();
			// skip the xmlns:xml = "http://www.w3.org/XML/1998/namespace" declaration.
			if (!(ns.getNodeName().equals("xmlns:xml") && ns.getNodeValue().equals("http://www.w3.org/XML/1998/namespace"))) {  
				serializeAttribute(ns);		
			}
		}

		// other attributes
		Set outputAttrs = this.getOutputAttrs(element);
		it = outputAttrs.iterator();
		while (it.hasNext()) {
			Attr attr = (Attr) it.next();
			serializeAttribute(attr);
		} 

		if (isMarkedAsOutputNode) {
			serializationResultSink_.write('>');
		}

		// serialize the child nodes of the element
		serialize(element);

		if (isMarkedAsOutputNode) {
			serializationResultSink_.write('<');
			serializationResultSink_.write('/');
			serializationResultSink_.write(element.getNodeName());
			serializationResultSink_.write('>');
		}
	}

	/**
	 * Called to serialize an Processing Instruction node.
	 *
	 * @param pi
	 *            the Processing Instruction node.
	 */
	protected void serializeProcessingInstruction(ProcessingInstruction pi)
		throws IOException {
		String data;

		if (processingPosition_ == AFTER_DOC_ELEMENT_) {
			serializationResultSink_.write('\n');
		}

		serializationResultSink_.write(PI_START);
		serializationResultSink_.write(pi.getTarget());
		data = pi.getData();

		if ((data != null) && (data.length() > 0)) {
			serializationResultSink_.write(' ');
			for (int i = 0; i < data.length(); i++) {
				// In PI data only carriage return is replaced; other characters are written
				// unchanged. The space before the data is written only for non-empty data.
				if (data.charAt(i) != 0xd) {
					serializationResultSink_.write(data.charAt(i));
				}
				else {
					serializationResultSink_.write(CR_XD);
				}
			}
		}
		serializationResultSink_.write(PI_END);

		if (processingPosition_ == BEFORE_DOC_ELEMENT_) {
			serializationResultSink_.write('\n');
		}
	}

	/**
	 * Called to serialize a Text node.
	 *
	 * @param textNode
	 *            the Text node.
	 */
	protected void serializeText(Node textNode) throws IOException {
		String value = textNode.getNodeValue();

		if ((value != null) && (value.length() > 0)) {
			int i = 0, j = 0;

			for (; i < value.length(); i++) {
				switch (value.charAt(i)) {
				case 0xd:
					serializationResultSink_.write(value, j, i - j);
					j = i + 1;
					serializationResultSink_.write(CR_XD);
					break;
				case 60: // < => &lt;
					serializationResultSink_.write(value, j, i - j);
					j = i + 1;
					serializationResultSink_.write(CR_LT);
					break;
				// Text escapes '>' but not tab or line feed, unlike attribute values; carriage
				// return becomes &#xD;.
				case 62: // > => &gt;
					serializationResultSink_.write(value, j, i - j);
					j = i + 1;
					serializationResultSink_.write(CR_GT);
					break;
				case 38: // & => &amp;
					serializationResultSink_.write(value, j, i - j);
					j = i + 1;
					serializationResultSink_.write(CR_AMP);
				}
			}
			if (j < i) {
				serializationResultSink_.write(value, j, i - j);
			}
		}
	}
}
