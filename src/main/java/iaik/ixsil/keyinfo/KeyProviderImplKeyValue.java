/*
 * Converts between an RSA or DSA public verification key and an XML Signature KeyValue element.
 * For verifying, setKeyInfoSubelements reads the RSAKeyValue or DSAKeyValue child of the first
 * given element, base64-decodes each component into a non-negative BigInteger and builds the key
 * through a JCA KeyFactory; setVerifierKey sets a key directly instead. For signing,
 * getKeyInfoSubelements goes the other way, writing each key component as base64 text into new
 * elements owned by the constructor's document. Both directions share verifierKey_, which
 * getVerifierKey hands out or reports as missing.
 */
package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>This object handles signature verification keys 
 *    that are placed into the signature document as a KeyValue
 *    element in the <em>namespace "http://www.w3.org/2000/09/xmldsig#"</em>
 *
 */

public class KeyProviderImplKeyValue implements KeyProviderInterface {

    /**
     * JCA algorithm names passed to KeyFactory.getInstance when building RSA or DSA public keys
     * from parsed components.
     */
    protected static final String RSA_JCA_ALGID_="RSA";
    protected static final String DSA_JCA_ALGID_="DSA";


    /**
     * Stays null until setVerifierKey or a successful setKeyInfoSubelements stores a key; while
     * null, getVerifierKey throws and getKeyInfoSubelements returns an empty array.
     */
    protected Key verifierKey_;
    /**
     * Owner document for every element built by getKeyInfoSubelements; only the one-argument
     * constructor sets it, so an instance made without it can parse and deliver a key but cannot
     * produce KeyValue elements.
     */
    protected Document signatureDOMDoc_;

    /**
     * A public no-argument constructor is what Class.newInstance needs when
     * KeyManagerImpl.setKeyInfo creates providers from configured class names.
     */
    public KeyProviderImplKeyValue() {
    }
    
    public KeyProviderImplKeyValue(Document signatureDOMDoc) {
        Utils.checkArgForNull(signatureDOMDoc,"signatureDOMDoc");
        signatureDOMDoc_=signatureDOMDoc;
    }
        

    /**
     *  converts positive BigInteger values into base64 encoding
     */
    protected byte[] bigInteger2Base64(BigInteger bigInteger){
        // Guards the positive-only input: the check is tied to signum not being 1, which covers
        // zero and negative values.
        Utils.checkArgForCondition("bigPositiveInt",bigInteger.signum() != 1);
        // toByteArray gives two's complement, so a value whose top bit is set gets an extra
        // leading 0x00 sign byte; for 128 it yields {0x00, 0x80}, which the step below trims to
        // {0x80}, while 127 stays {0x7F}.
        byte[] bigIntegerBytes =bigInteger.toByteArray();
        // strip a leading 0x00 sign byte
        if (bigIntegerBytes[0] == 0x00){
            byte[] tempBytes=bigIntegerBytes;
            bigIntegerBytes=new byte[tempBytes.length - 1];
            System.arraycopy(tempBytes,1,bigIntegerBytes,0,tempBytes.length - 1);
        }
        try {
            return(Utils.base64Encode(bigIntegerBytes));
        }
        catch(Exception e){
            // Any encoding failure becomes an unchecked exception, so the element-building code
            // needs no checked handler for it.
            throw new IXSILRuntimeException("IXSILRuntime.01");
        }
    }


    /**
     * Reads only the first child, so an element that is empty or starts with a comment or child
     * element fails with KeyProvider.03; the text is turned into bytes with the platform default
     * charset before decoding, and a decoding failure is reported as KeyProvider.04 with the
     * element's name.
     */
    protected byte[] getBase64DecodedText(Element e) throws KeyProviderException{
        //first child might not be a Text node
        Node n=e.getFirstChild();
        if(n==null || (n.getNodeType() != Node.TEXT_NODE)){
            Object[] parameters = {e.getNodeName()};
            throw new KeyProviderException("KeyProvider.03",parameters);
        }
        String text= n.getNodeValue();
        try { 
            return Utils.base64Decode(text.getBytes());
        }
        catch(Exception exception){
            Object[] parameters = {e.getNodeName()};
            throw new KeyProviderException("KeyProvider.04",parameters);
        }
    }

    /**
     * Returns the first child with this local name in the XML Signature namespace, or throws
     * KeyProvider.02 naming both the missing child and its parent, so callers never have to handle
     * null.
     */
    protected Element getChildElement(Element keyInfo,String localName) throws KeyProviderException{
        Element childElement=DOMUtils.getChildElementByTagNameNS(
                keyInfo,
                "http://www.w3.org/2000/09/xmldsig#",
                localName,1);
        if(childElement==null) {
            Object[] parameters = {localName, keyInfo.getNodeName()};
            throw new KeyProviderException("KeyProvider.02",parameters);
        }
        return childElement;
    }
                     


    /**
     * Create a proper keyValue element (according to
     * http://www.w3.org/2000/09/xmldsig#: <strong>KeyValue</strong>)
     *
     * @return <p>array of Element. This array contains the KeyValue Element
     *            corresponding to the key represented by this KeyProvider.</p>
     *         <p>If no KeyValue is available then an empty array is returned!</p>
     */

    public Element[] getKeyInfoSubelements() throws KeyProviderException{
        // The document check comes before the key check, so an instance without a document throws
        // here even when it holds no key.
        if (signatureDOMDoc_==null) throw new KeyProviderException("KeyProvider.12");

        // An empty array lets KeyManagerImpl.getKeyInfo append nothing for this provider instead
        // of failing.
        if(verifierKey_==null) return new Element[0];
        Element keyValue=signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                          IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
                                          "KeyValue");
        //implement KeyValueType for RSAKeyValue
        if (verifierKey_ instanceof RSAPublicKey){
            // Modulus is written before Exponent, the child order the XML Signature RSAKeyValue
            // type prescribes.
            BigInteger publicExponent=((RSAPublicKey)verifierKey_).getPublicExponent();
            BigInteger modulus=((RSAPublicKey)verifierKey_).getModulus();
            //create RSAKeyValue element
            Element rsaKeyValue=signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                    IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
                                    "RSAKeyValue");
            //create Modulus element
            Element modulusValue=signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                     IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
                                         "Modulus");
            modulusValue.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(modulus))));
            rsaKeyValue.appendChild(modulusValue);
            //create Exponent element
            Element expoValue=signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                  IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
                                      "Exponent");
            expoValue.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(publicExponent))));
            rsaKeyValue.appendChild(expoValue);
            keyValue.appendChild(rsaKeyValue);
        } else 
        //implement KeyValueType for DSAKeyValue
        if (verifierKey_ instanceof DSAPublicKey){
            // Components are written as P, Q, G and then Y, the child order of the XML Signature
            // DSAKeyValue type.
            BigInteger p=((DSAPublicKey)verifierKey_).getParams().getP();
            BigInteger q=((DSAPublicKey)verifierKey_).getParams().getQ();
            BigInteger g=((DSAPublicKey)verifierKey_).getParams().getG();
            BigInteger y=((DSAPublicKey)verifierKey_).getY();
            //create DSAKeyValue element
            Element dsaKeyValue=signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                    IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
                                    "DSAKeyValue");
            //create P element
            Element pValue=signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                   IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
                                    "P");
            pValue.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(p))));
            dsaKeyValue.appendChild(pValue);
            //create Q element
            Element qValue=signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                   IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
                                    "Q");
            qValue.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(q))));
            dsaKeyValue.appendChild(qValue);
            //create G element
            Element gValue=signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                   IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
                                    "G");
            gValue.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(g))));
            dsaKeyValue.appendChild(gValue);
            //create Y element
            Element yValue=signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                   IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+
                                    "Y");
            yValue.appendChild(signatureDOMDoc_.createTextNode(new String(bigInteger2Base64(y))));
            dsaKeyValue.appendChild(yValue);
            keyValue.appendChild(dsaKeyValue);
        } else {
            // Any other key type has no KeyValue form here and raises an unchecked exception.
            throw new IXSILRuntimeException("IXSILRuntime.01");
        }
        // Exactly one KeyValue element is returned per key.
        Element[] keyValueElements=new Element[1];
        keyValueElements[0]=keyValue;
        return keyValueElements;
    }
    
    /**
     * Throwing KeyProvider.01 when no key is set lets KeyManagerImpl.getVerifierKey catch it and
     * move on to the next provider.
     */
    public Key getVerifierKey() throws KeyProviderException{
        if(verifierKey_==null){
            throw new KeyProviderException("KeyProvider.01"); // no key set
        }
        return verifierKey_;
    }
                   
    /**
     * <p>Sets the verifier key of this KeyProvider from the RSAKeyValue
     *    or DSAKeyValue child of the first KeyValue element
     *    in <code>keyValueSubelements</code>.
     *    If neither child is present, the key is left unchanged.
     */
    public void setKeyInfoSubelements(Element[] keyValueSubelements) throws KeyProviderException{

        // The array must be non-null and hold at least one element; only the first element is read
        // and any further ones are ignored.
        Utils.checkArgForNull(keyValueSubelements,"keyValueSubelements");
        Utils.checkArgForCondition("keyValueSubelements",
                                   keyValueSubelements.length < 1);
       
        // RSA is looked for first, so when a KeyValue holds both an RSAKeyValue and a DSAKeyValue,
        // the DSA data is never read.
        Element rsaKeyValue=DOMUtils.getChildElementByTagNameNS(
                     keyValueSubelements[0],
                     "http://www.w3.org/2000/09/xmldsig#","RSAKeyValue",
                     1);// there can be only one RSAKeyValue Element
        if(rsaKeyValue != null){
            //create exponent
            byte[] expByte= getBase64DecodedText(getChildElement(rsaKeyValue,"Exponent"));
            // Signum 1 reads the bytes as an unsigned magnitude, so a leading byte such as 0x80
            // gives 128 rather than -128; this mirrors the sign-byte stripping in
            // bigInteger2Base64.
            BigInteger exponent=new BigInteger(1,expByte);
            //create modulus 
            byte[] modulusByte= getBase64DecodedText(getChildElement(rsaKeyValue,"Modulus"));
            BigInteger modulus=new BigInteger(1,modulusByte);
            try {
                // An unavailable algorithm or a spec the factory rejects is wrapped as
                // KeyProvider.16, keeping the checked exception type of this method.
                RSAPublicKeySpec pubKeySpec=new RSAPublicKeySpec(modulus,exponent);
                verifierKey_=KeyFactory.getInstance(RSA_JCA_ALGID_).generatePublic(pubKeySpec);
            }
            catch (Exception e){
                throw new KeyProviderException("KeyProvider.16",e);
            }
        } else{
            Element dsaKeyValue=DOMUtils.getChildElementByTagNameNS(
                        keyValueSubelements[0],
                        "http://www.w3.org/2000/09/xmldsig#","DSAKeyValue",
                        1);// there can be only one DSAKeyValue Element
            // With neither child present, verifierKey_ keeps its previous value and no exception
            // is raised, so a later getVerifierKey may still report that no key is set.
            if(dsaKeyValue != null){
                //create P 
                byte[] pByte= getBase64DecodedText(getChildElement(dsaKeyValue,"P"));
                BigInteger p=new BigInteger(1,pByte);
                //create q 
                byte[] qByte= getBase64DecodedText(getChildElement(dsaKeyValue,"Q"));
                BigInteger q=new BigInteger(1,qByte);
                //create g
                byte[] gByte= getBase64DecodedText(getChildElement(dsaKeyValue,"G"));
                BigInteger g=new BigInteger(1,gByte);
                //create y 
                byte[] yByte= getBase64DecodedText(getChildElement(dsaKeyValue,"Y"));
                BigInteger y=new BigInteger(1,yByte);
                try {
                    // DSAPublicKeySpec takes y first, followed by the domain parameters p, q and
                    // g.
                    DSAPublicKeySpec pubKeySpec=new DSAPublicKeySpec(y,p,q,g);
                    verifierKey_=KeyFactory.getInstance(DSA_JCA_ALGID_).generatePublic(pubKeySpec);
                }
                catch (Exception e){
                    throw new KeyProviderException("KeyProvider.16",e);
                }
            }
        }
    }

    /**
     * Since the supported KeyInfo data does NOT contain URI data,
     * this body implementation does nothing.</p>
     *
     * @param parameters
     *          Parameters.
     *
     */
    public void setURIResolverParameters(URIResolverParameters parameters){
        // meaningless operation on the KeyInfo data of this class
        return;
    }
               

        
    /**
     * Set a verifier DSA or RSA key.
     *
     * @param key
     *         The verifierKey
     */
    public void setVerifierKey(Key key) {                           
        // Only RSA and DSA public keys are accepted, the two types getKeyInfoSubelements can
        // serialize; null fails both instanceof tests as well, so it falls under the same check.
        Utils.checkArgForCondition("verifierKey",
                                   !(key instanceof RSAPublicKey)
                                   &&
                                   !(key instanceof DSAPublicKey));
        verifierKey_=key; 
    }
}
