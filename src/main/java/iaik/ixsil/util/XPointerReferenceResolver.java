package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InternalReferenceResolverException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used for resolving XPointers.
 *
 */
public class XPointerReferenceResolver implements InternalReferenceResolverInterface {

    /** Holds constant for xmlns( */
    protected static final String XMLNS_OPENER_ = "xmlns(";

    /** Holds constant for xpointer( */
    protected static final String XPOINTER_OPENER_ = "xpointer(";

    /** Holds constant for element( */
    protected static final String ELEMENT_OPENER_ = "element(";

    /** Resolver used when the URI is not a fragment reference */
    protected InternalReferenceResolverImpl subsidiary_ = new InternalReferenceResolverImpl();

    /** The XML document OM being operated on. */
    protected Document xmlDocumentOM_;

    /** The nodes of the here() context */
    protected NodeList hereResult_;

    protected static String convertElementPart(String xpointer) {
        // Strips the leading "element(" and the final character, so the caller must pass the whole
        // scheme ending in its closing brace.
        String name = xpointer.substring(ELEMENT_OPENER_.length(), xpointer.length() - 1);
        StringBuffer buff = new StringBuffer(xpointer.length());
        buff.append(XPOINTER_OPENER_);
        int i = name.indexOf('/');
        // A leading '/' (i == 0) means a child sequence from the document root with no id part;
        // any other start is taken as an id name up to the first '/' or the end.
        if (i != 0) {
            String idName;
            if (i != -1) {
                idName = name.substring(0, i);
            } else {
                idName = name;
            }
            buff.append("id(\"" + idName + "\")");
        }
        if (i != -1) {
            name = name.substring(i);
            StringTokenizer tokenizer = new StringTokenizer(name, "/");
            while (tokenizer.hasMoreTokens()) {
                String child = tokenizer.nextToken();
                buff.append('/');
                buff.append("*[");
                buff.append(child);
                buff.append(']');
            }
        }
        buff.append(')');
        return buff.toString();
    }

    protected static String convertElementParts(String xpointer)
            throws
            InternalReferenceResolverException {
        StringBuffer buff = new StringBuffer(xpointer.length());
        int i = xpointer.indexOf(ELEMENT_OPENER_);
        int oldI = 0;
        while (i != -1) {
            buff.append(xpointer.substring(oldI, i));
            // The search for the closing brace starts just after "element(", so the nesting depth
            // already counts that opening brace.
            int j = findClosingBrace(xpointer, i + ELEMENT_OPENER_.length());
            buff.append(convertElementPart(xpointer.substring(i, j + 1)));
            oldI = j + 1;
            // Searching resumes after the converted part, so text between element() parts is
            // copied unchanged.
            i = xpointer.indexOf(ELEMENT_OPENER_, j + 1);
        }
        buff.append(xpointer.substring(oldI, xpointer.length()));
        return buff.toString();
    }

    protected static String convertShorthandXPointer(String xpointer) {
        // A shorthand name maps to an id() lookup, e.g. "abc" becomes "xpointer(id("abc"))".
        return XPOINTER_OPENER_ + "id(\"" + xpointer + "\"))";
    }

    private static boolean isXmlName(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            int type = Character.getType(c);
            // Only name characters are checked: letters, digits, '_', ':', '.', '-', middle dot
            // and combining marks. The first character is not treated differently, and an empty
            // string passes.
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '.' || c == '-'
                    || c == '\u00B7' || type == Character.NON_SPACING_MARK
                    || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK)) {
                return false;
            }
        }
        return true;
    }

    protected NodeList evaluateXPointer(String xpointer)
            throws
            InternalReferenceResolverException {
        // xmlns() declarations apply to every xpointer() part in the fragment, so they are
        // collected before any part is evaluated.
        Hashtable namespaces = parseXmlNSDeclarations(xpointer);
        NodeList result = DOMUtils.listToNodeList(new ArrayList(1));
        Vector v = parseXPointers(xpointer);
        Enumeration e = v.elements();
        String nsDeclStr = makePrefixString(namespaces);
        Node hereResultItem = null;
        if (hereResult_ != null) {
            hereResultItem = hereResult_.item(0);
        }
        // Parts are tried in order and the first one whose selection is not empty wins; a part that
        // throws stops the loop rather than falling through to the next.
        while (e.hasMoreElements()) {
            String expr = (String) e.nextElement();
            try {
                XPathUtilsImpl xpe = new XPathUtilsImpl();
                xpe.setupContext(expr, hereResultItem, nsDeclStr, hereResult_);
                result = xpe.selectNodeSet(xmlDocumentOM_);
            } catch (Exception exc) {
                Object[] args = new Object[1];
                args[0] = expr;
                throw new InternalReferenceResolverException("InternalReferenceResolver.03", args, exc);
            }
            if (result != null && result.getLength() > 0) {
                break;
            }
        }
        // If there are no xpointer() parts, the empty list created above is returned.
        return result;
    }

    /**
     * Finds a closing brace in a string.
     * 
     * @param data string
     * @param start start position
     * @return position of closing brace
     * @exception InternalReferenceResolverException if there is no closing brace
     *            in the valid position
     */
    protected static int findClosingBrace(String data, int start)
            throws
            InternalReferenceResolverException {
        int depth = 1;
        int i = 0;
        char[] chars = data.substring(start).toCharArray();
        while (i < chars.length) {
            if (depth <= 0) {
                break;
            }
            char curr = chars[i];
            switch (curr) {
                case '(':
                    {
                        // a brace preceded by an odd number of '^' is escaped
                        int esc = 0;
                        // Counts the run of '^' characters just before this '(' by reading back
                        // from start + i - 1, which can reach the opening "(" of the enclosing
                        // scheme; with an even count (including zero) the brace is real and depth
                        // grows.
                        while (data.charAt(start + i - esc - 1) == '^') {
                            esc++;
                        }
                        if (esc % 2 == 0) {
                            depth++;
                        }
                        break;
                    }
                case ')':
                    {
                        int esc = 0;
                        // Same escape rule as for '(': a ')' after an odd number of '^' is literal
                        // and leaves depth unchanged, so "a^)b)" closes only at the final brace.
                        while (data.charAt(start + i - esc - 1) == '^') {
                            esc++;
                        }
                        if (esc % 2 == 0) {
                            depth--;
                        }
                        break;
                    }
            }
            i++;
        }
        // Running out of characters with depth still above zero means the scheme has no matching
        // ')', which is reported as a parse error rather than returning a partial expression.
        if (depth == 0) {
            // The loop increments i once more after the brace that brings depth to 0, so i - 1 is
            // that brace's offset within the substring; adding start turns it into an index into
            // data.
            return i - 1 + start;
        } else {
            Object[] args = new Object[1];
            args[0] = data;
            throw new InternalReferenceResolverException("InternalReferenceResolver.04", args);
        }
    }

    protected String makePrefixString(Hashtable namespaces) {
        Iterator i = namespaces.keySet().iterator();
        StringWriter sw = new StringWriter();
        while (i.hasNext()) {
            String key = (String) i.next();
            if (!key.equals("xmlns")) {
                // Keys are stored as "xmlns:" + prefix, so substring(6) recovers the bare prefix;
                // the result is "prefix uri " pairs separated by spaces.
                sw.write(key.substring(6));
                sw.write(" " + (String) namespaces.get(key) + " ");
            }
        }
        return sw.toString();
    }

    /**
     * Parses xpointer() expressions from a fragment identifier.
     * 
     * @param data fragment identifier string
     * @return a Vector of Strings
     * @exception InternalReferenceResolverException any parsing error
     */
    protected static Vector parseXPointers(String data)
            throws
            InternalReferenceResolverException {
        Vector v = new Vector();
        int i = 0;
        int j = 0;
        // Every xpointer( occurrence is taken, and scanning resumes after its closing brace so
        // nested text is not matched twice.
        while ((i = data.indexOf(XPOINTER_OPENER_, j)) >= 0) {
            int start = i + XPOINTER_OPENER_.length();
            int end = findClosingBrace(data, start);
            j = end + 1;
            v.add(data.substring(start, j - 1));
        }
        return v;
    }

    /**
     * Parses xmlns() declarations from a fragment identifier.
     * 
     * @param data fragment identifier string
     * @return a Hashtable mapping prefixes to namespaces
     * @exception InternalReferenceResolverException any parsing error
     */
    protected static Hashtable parseXmlNSDeclarations(String data)
            throws
            InternalReferenceResolverException {
        Hashtable namespaces = new Hashtable(4);
        int i = 0;
        int j = 0;
        while ((i = data.indexOf(XMLNS_OPENER_, j)) >= 0) {
            int start = i + XMLNS_OPENER_.length();
            int end = findClosingBrace(data, start);
            j = end + 1;
            String decl = data.substring(start, j - 1);
            // A declaration must have the form prefix=uri; everything after the first '=' is the
            // URI, and a repeated prefix replaces the earlier mapping.
            int eqIndex = decl.indexOf('=');
            if (eqIndex == -1) {
                throw new InternalReferenceResolverException("InternalReferenceResolver.05", new Object[] {decl});
            }
            String prefix = decl.substring(0, eqIndex);
            String uri = decl.substring(eqIndex + 1, decl.length());
            namespaces.put("xmlns:" + prefix, uri);
        }
        return namespaces;
    }

    /**
     * Resolves an internal reference.
     * 
     * @param ref the URI of the internal reference.
     * @param xmlDocumentOM the DOM object model of the XML to search in.
     * @param hereResult is either <CODE>null</CODE> or points to the XML element in which
     *        the URI occurs (for the here() function)
     * @return the resolved reference
     */
    public NodeList resolve(URI ref, Document xmlDocumentOM, NodeList hereResult)
            throws
            InternalReferenceResolverException {
        return resolve(ref, xmlDocumentOM, hereResult, InternalReferenceResolverImpl.FLAT_RESULT_);
    }

    /**
     * resultFormat 1 is the resolve() path, which expands elements into full subtrees; 2 is the
     * resolveForest() path, which keeps only the selected nodes.
     */
    protected NodeList resolve(URI ref, Document xmlDocumentOM, NodeList hereResult, int resultFormat)
            throws
            InternalReferenceResolverException {
        Utils.checkArgForNull(ref, "uri");
        Utils.checkArgForNull(xmlDocumentOM, "xmlDocumentOM");
        // The document and here() context are stored in fields for evaluateXPointer, so one
        // instance must not be used by two resolutions at the same time.
        xmlDocumentOM_ = xmlDocumentOM;
        hereResult_ = hereResult;
        if (ref.isReference()) {
            String uri = ref.getReferenceUnescaped();
            String xpointer;
            boolean hasExplicitXPointer = false;
            // A fragment that does not start with a known scheme is treated as a shorthand pointer
            // and must be an XML name.
            if (!(uri.startsWith(XPOINTER_OPENER_) || uri.startsWith(XMLNS_OPENER_)
                    || uri.startsWith(ELEMENT_OPENER_))) {
                // a shorthand pointer is an XML name
                if (!isXmlName(uri)) {
                    throw new InternalReferenceResolverException("InternalReferenceResolver.03", new Object[] {uri});
                }
                xpointer = convertShorthandXPointer(uri);
            } else {
                xpointer = uri;
                hasExplicitXPointer = true;
            }
            // convert element() parts to xpointers
            xpointer = convertElementParts(xpointer);
            NodeList nodes = evaluateXPointer(xpointer);
            // A reference that selects nothing is not resolved, as in InternalReferenceResolverImpl.
            if (nodes.getLength() == 0) {
                throw new InternalReferenceResolverException("InternalReferenceResolver.02", new Object[] {ref.toString()});
            }
            List resultList = new ArrayList();
            int len = nodes.getLength();
            for (int i = 0; i < len; i++) {
                Node node = nodes.item(i);
                // A selected document node is replaced by its top-level comments, processing
                // instructions and elements; text and doctype children are dropped.
                if (node.getNodeType() == Node.DOCUMENT_NODE) {
                    NodeList childs = node.getChildNodes();
                    int childCount = childs.getLength();
                    for (int j = 0; j < childCount; j++) {
                        if (childs.item(j).getNodeType() == Node.COMMENT_NODE
                                || childs.item(j).getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                                || childs.item(j).getNodeType() == Node.ELEMENT_NODE)
                            resultList.add(childs.item(j));
                    }
                } else {
                    resultList.add(node);
                }
            }
            List returnList;
            if (resultFormat == InternalReferenceResolverImpl.FLAT_RESULT_) {
                // expand elements to their subtrees including attributes and namespaces
                returnList = new ArrayList();
                Iterator it = resultList.iterator();
                while (it.hasNext()) {
                    Node current = (Node) it.next();
                    if (current.getNodeType() != Node.ELEMENT_NODE) {
                        returnList.add(current);
                    } else {
                        NodeList nodeList = null;
                        try {
                            XPathUtilsImpl xpe = new XPathUtilsImpl();
                            // Collects the element itself, all descendant nodes, and the
                            // attributes and namespace nodes of each of them.
                            xpe.setupContext("(.//. | .//@* | .//namespace::*)", null, null, null);
                            nodeList = xpe.selectNodeSet(current);
                        } catch (Exception exc) {
                            throw new IXSILRuntimeException("IXSILRuntime.01", exc);
                        }
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            returnList.add(nodeList.item(i));
                        }
                    }
                }
            } else {
                returnList = resultList;
            }
            // shorthand pointers exclude comment nodes from the result
            List list;
            // Comment removal is applied after subtree expansion, so comments nested inside
            // selected elements are dropped too.
            if (!hasExplicitXPointer) {
                list = new ArrayList(returnList.size());
                Iterator it = returnList.iterator();
                while (it.hasNext()) {
                    Node node = (Node) it.next();
                    if (node.getNodeType() != Node.COMMENT_NODE) {
                    	list.add(node);
                    }
                }
            } else {
                list = returnList;
            }
            return DOMUtils.listToNodeList(new ArrayList(list));
        } else {
            /* not a fragment reference: delegate to the subsidiary resolver */
            if (resultFormat == InternalReferenceResolverImpl.FLAT_RESULT_) {
                // References that are not fragments go to the subsidiary resolver, using the
                // method that matches this call's mode.
                return subsidiary_.resolve(ref, xmlDocumentOM, hereResult);
            } else {
                return subsidiary_.resolveForest(ref, xmlDocumentOM, hereResult);
            }
        }
    }

    /**
     * Resolves an internal reference.
     * 
     * @param ref the URI of the internal reference.
     * @param xmlDocumentOM the DOM object model of the XML to search in.
     * @param hereResult is either null or points to the XML element in which the URI
     *        occurs (for the here() function)
     * @return the resolved reference
     */
    public NodeList resolveForest(URI ref, Document xmlDocumentOM, NodeList hereResult)
            throws
            InternalReferenceResolverException {
        return resolve(ref, xmlDocumentOM, hereResult, InternalReferenceResolverImpl.FOREST_RESULT_);
    }
}
