package iaik.ixsil.util;

import iaik.asn1.UTF8String;
import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.UtilsException;
import iaik.ixsil.init.IXSILConstants;
import iaik.utils.Base64InputStream;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.Reader;

public class Utils {

  /**
   * Resolves <CODE>candidatePath</CODE> against the directory part of <CODE>basePath</CODE>
   * (everything up to and including the last <CODE>pathSeparatorChar</CODE>).
   * If <CODE>candidatePath</CODE> is already absolute, it is returned unchanged.
   * Dot and double dot segments are removed from the resulting path.
   * The method does not check whether the path is a correct ('legal') path for a given
   * operating system.
   *
   * @param basePath the path against which <CODE>candidatePath</CODE> is resolved.
   * @param candidatePath represents a 'relative' path.
   * @param pathSeparatorChar the path separator character to be used (normally <CODE>'/'</CODE>, 
   * but under MSDOS e.g. <CODE>'\\'</CODE>).
   * @return the resulting path.
   * @exception UtilsException if a dot or double dot segment of the resulting path cannot
   * be resolved.
   * @exception IXSILIllegalArgumentException if <CODE>basePath</CODE> or
   * <CODE>candidatePath</CODE> is null.
   **/
  public static String absolutizePath(String basePath, String candidatePath,
                                      char pathSeparatorChar) throws UtilsException {
    checkArgForNull(basePath, "basePath");
    checkArgForNull(candidatePath, "candidatePath");

    // An absolute candidate path bypasses both the base path and the dot segment removal below.
    File cP = new File(candidatePath);
    if (cP.isAbsolute()) {
      return candidatePath;
    }

    StringBuffer result = new StringBuffer();
    int lastBaseFileSegment = basePath.lastIndexOf(pathSeparatorChar);
    // lastIndexOf returns -1 when basePath has no separator, so after the increment the index is 0
    // and nothing of basePath is copied; the -1 check below can therefore never be true.
    lastBaseFileSegment++;
    if (lastBaseFileSegment != -1) {
      result.append(basePath.substring(0, lastBaseFileSegment));
    }
    result.append(candidatePath);

    String tmpResult = result.toString();
    // A trailing "." segment gets a separator, so that it is removed below as "./".
    if (tmpResult.endsWith(pathSeparatorChar + ".")) {
      tmpResult = result.append(pathSeparatorChar).toString();
    }

    // With '/' this is "./"; removing it turns "a/./b" into "a/b".
    String currentDirSegment = new StringBuffer(".").append((new Character(pathSeparatorChar)).toString()).toString();
    String leadingCurrentDirSegment = currentDirSegment;
    String doubleDotSegment = new StringBuffer("..").toString();
    int searchIndex = 0;
    boolean currentDirFound = false;
    do {
      int currentDirIndex = tmpResult.indexOf(leadingCurrentDirSegment, searchIndex);
      if (currentDirIndex == -1) {
        currentDirFound = false;
      }
      else {
        currentDirFound = true;
        // index of '.' is currentDirIndex
        if (currentDirIndex != 0 &&
            tmpResult.charAt(currentDirIndex - 1) == doubleDotSegment.charAt(0)) {
          // part of a double dot segment, skip it
          searchIndex = currentDirIndex + leadingCurrentDirSegment.length();
        }
        else if (currentDirIndex != 0 &&
                 tmpResult.charAt(currentDirIndex - 1) != pathSeparatorChar) {
          Object[] args = new Object[] {
              tmpResult};
          throw new UtilsException("Utils.05", args);
        }
        else {
          // found currentDirSegment
          // remove it
          result.delete(currentDirIndex,
                        currentDirIndex + leadingCurrentDirSegment.length());
          // Search resumes at the same index because the deletion moved the following text there,
          // so "././" is removed in full.
          searchIndex = currentDirIndex;
          tmpResult = result.toString();
        }
      }
    }
    while (currentDirFound);

    // With '/' this is "../". Each match removes the preceding segment together with the "../", so
    // "a/b/../c" becomes "a/c".
    String leadingParentDirSegment = new StringBuffer(".").append(currentDirSegment).toString();
    searchIndex = 0;
    boolean parentDirFound = false;

    do {
      int parentDirIndex = tmpResult.indexOf(leadingParentDirSegment, searchIndex);
      if (parentDirIndex == -1) {
        parentDirFound = false;
      }
      else {
        parentDirFound = true;
        searchIndex = parentDirIndex + leadingParentDirSegment.length();
        // now search for previous start of path segment
        if (parentDirIndex < 2 ||
            tmpResult.charAt(parentDirIndex - 1) != pathSeparatorChar) {
          Object[] args = new Object[] {
              tmpResult};
          throw new UtilsException("Utils.05", args);
        }
        // remove ..
        parentDirIndex--;
        // The +1 keeps the separator that ends the grandparent segment; with no earlier separator
        // the result is 0 and the removal starts at the beginning of the string.
        int prevPathSeparator = tmpResult.substring(0, parentDirIndex).lastIndexOf(
            pathSeparatorChar) + 1;
        if (prevPathSeparator == -1) {
          prevPathSeparator = 0;
        }
        result.delete(prevPathSeparator, searchIndex);
        tmpResult = result.toString();
        // Earlier indices shift after a deletion, so the search restarts from the beginning.
        searchIndex = 0; // start search again from scratch
      }
    }
    while (parentDirFound);

    // A trailing "/.." has no separator after it and so is not matched by the passes above.
    String trailingDoubleDotSegment = new StringBuffer(new Character(pathSeparatorChar).toString()).append(
        doubleDotSegment).toString();
    if (tmpResult.endsWith(trailingDoubleDotSegment)) {
      int tmpResultLength = tmpResult.length();
      int doubleDotSegStartIndex = tmpResultLength - trailingDoubleDotSegment.length();
      // "/.." on its own has no parent segment and is rejected.
      if (doubleDotSegStartIndex == 0) {
        Object[] args = new Object[] {
            tmpResult};
        throw new UtilsException("Utils.05", args);
      }
      // The removal keeps the separator before the parent segment, so "a/b/.." becomes "a/".
      int fileSegmentStart = tmpResult.substring(0, doubleDotSegStartIndex).lastIndexOf(pathSeparatorChar) + 1;
      if (fileSegmentStart == -1) {
        fileSegmentStart = 0;
      }
      result.delete(fileSegmentStart, tmpResultLength);
      tmpResult = result.toString();
    }

    return tmpResult;
  }

  /**
   * Decodes a base64-encoded document, using iaik.utils.Base64InputStream.
   *
   * @param decodeDocument holds the bytes to be decoded.
   * @return the decoded document as byte array.
   * @exception UtilsException if an error occurs while decoding the document.
   */
  public static byte[] base64Decode(byte[] decodeDocument) throws UtilsException {
    try {
      // Drains the decoding stream in 1024-byte chunks until read stops returning a positive
      // count. Any failure is wrapped as Utils.02.
      FilterInputStream in = new Base64InputStream(new ByteArrayInputStream(decodeDocument), true);
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      byte[] readBuf = new byte[1024];
      int nrReadBytes;
      while ((nrReadBytes = in.read(readBuf)) > 0) {
        bOut.write(readBuf, 0, nrReadBytes);
      }
      return bOut.toByteArray();
    }
    catch (Exception ex) {
      throw new UtilsException("Utils.02", ex);
    }
  }

  /**
   * Encodes a document to a base64-encoded document, i.e., the document can safely
   * be represented as an element hierarchy and neither
   * character encodings need to be encoded nor document changes
   * during transit (due to line breaks) can occur. Currently the method uses
   * IAIK's implementation of base64 encoding
   * of iaik.utils.Util.Base64Encode. Yielded carriage returns (CR) are removed
   * but line breaks (= add-ons to RFC2045) are kept.
   *
   * @param plainData holds the document to be encoded.
   * @return the base64-encoded document.
   * @exception UtilsException if an error while encoding the document occurs.
   * @exception IXSILIllegalArgumentException if <CODE>plainData</CODE> is <CODE>null</CODE>.
   **/
  public static byte[] base64Encode(byte[] plainData) throws UtilsException {
    checkArgForNull(plainData, "plainData");
    try {
      String encodedStr = new String(Util.Base64Encode(plainData));
      StringBuffer encodedLBPre = new StringBuffer(encodedStr.length());
      // Only '\r' is dropped, so CRLF line breaks from the encoder end up as plain LF.
      for (int i = 0; i < encodedStr.length(); i++) {
        char tmpChar = encodedStr.charAt(i);
        if (tmpChar != '\r') {
          encodedLBPre.append(tmpChar);
        }
      }
      encodedStr = encodedLBPre.toString();

      // getBytes uses the platform default charset; this is harmless for base64 output, which is
      // plain ASCII.
      return encodedStr.getBytes();
    }
    catch (Exception ex) {
      throw new UtilsException("Utils.01", ex);
    }
  }

  /**
   * Dumps a byte array to an output String.
   * Each byte is written as <CODE>0xHH</CODE>; bytes are separated by a blank,
   * after every tenth byte a line break is inserted instead.
   *
   * @param bytes holds the bytes to be represented as String.
   * @return the byte array as a String, or an empty String if <CODE>bytes</CODE> is
   * <CODE>null</CODE>.
   */
  public static String byteArrayToString(byte[] bytes) {
    String data = "0123456789ABCDEF";
    int b;

    if (bytes == null) {
      return "";
    }

    StringBuffer r = new StringBuffer();

    for (int i = 0; i < bytes.length; i++) {
      b = bytes[i];

      // Maps signed bytes into 0..255, so -1 becomes 255 and is printed as 0xFF.
      if (b < 0) {
        b = 256 + b;
      }

      r.append("0x");
      r.append(data.charAt(b / 16));
      r.append(data.charAt(b % 16));
      // No separator follows the last byte. After every tenth byte a line break is written instead
      // of a blank, so a line holds 10 bytes.
      if (i < bytes.length - 1) {
        r.append( ( (i + 1) % 10 == 0) ? IXSILConstants.NL_ : " ");
      }

    }

    return r.toString();
  }

  /**
   * Checks whether <CODE>condition</CODE> is true. If so the method throws
   * an <CODE>IXSILIllegalArgumentException</CODE>, which references
   * the illegal argument <CODE>argName</CODE>.
   *
   * @param argName the name of the argument for which the condition is checked.
   *                This is put into the exception's message text.
   * @param condition holds the argument's condition to be checked.
   * @exception IXSILIllegalArgumentException if <CODE>condition</CODE> is true.
   */
  public static void checkArgForCondition(String argName, boolean condition) {
    if (condition) {
      Object[] args = new Object[] {
          argName};
      throw new IXSILIllegalArgumentException("IXSILIllegalArgument.02", args);
    }
  }

  /**
   * Checks whether <CODE>obj</CODE> is <CODE>null</CODE>. If so the method throws
   * an <CODE>IXSILIllegalArgumentException</CODE>, which references
   * the illegal argument <CODE>argName</CODE>.
   *
   * @param obj holds the argument to be checked.
   * @param argName the name of the argument to be checked.
   *                This is put into the exception's message text.
   * @exception IXSILIllegalArgumentException if <CODE>obj</CODE> is <CODE>null</CODE>.
   */
  public static void checkArgForNull(Object obj, String argName) {
    if (obj == null) {
      Object[] args = new Object[] {
          argName};
      throw new IXSILIllegalArgumentException("IXSILIllegalArgument.01", args);
    }
  }

  /**
   * Transforms a Name to a String as defined in RFC 2253 (Section 3), as used for
   * distinguished names in XML Signature
   * (see <a HREF="http://www.w3.org/TR/xmldsig-core/#sec-X509Data">XMLDSIG</a>):
   * <UL>
   *   <LI>
   *     Sequences of backslash escaped hex bytes whose first hex digit is not
   *     <CODE>0</CODE>, <CODE>1</CODE> or <CODE>2</CODE> are decoded as UTF-8 and
   *     replaced by the resulting characters.
   *   <LI>
   *     Backslash escaped hex bytes starting with <CODE>0</CODE>, <CODE>1</CODE> or
   *     <CODE>2</CODE> are kept.
   *   <LI>
   *     An escaped space at the end of the name is replaced by <CODE>\20</CODE>
   *     (cf. RFC 2253, Section 2).
   * </UL>
   *
   * See <a HREF="http://www.ietf.org/rfc/rfc2253.txt">RFC 2253: Lightweight Directory Access Protocol (v3):
   *                                                                 UTF-8 String Representation of
   *                                                                 Distinguished Names</a>
   * @param name the name to be converted to a DName String.
   * @return an RFC2253 DName String representation according to XML Signature.
   * @exception IXSILRuntimeException if an error occurs while creating the XML Signature DName
   * String from <CODE>name</CODE>.
   */
  public static String name2XMLSignatureDNameString(Name name) {
    try {
      String dNameStr = name.getRFC2253String();
      StringBuffer replaceHEXRepresentation = new StringBuffer(dNameStr.length());
      String tmpCharRepresentation;
      char charAfterBackslash;
      for (int i = 0; i < dNameStr.length(); i++) {
        // A backslash followed by a letter or digit is taken as a hex escape such as "\C3". A
        // backslash in the last position makes charAt(i + 1) throw, which is reported as
        // IXSILRuntime.01.
        if (dNameStr.charAt(i) == '\\' &&
            Character.isLetterOrDigit(dNameStr.charAt(i + 1))) {
          // HEX
          charAfterBackslash = dNameStr.charAt(i + 1);
          // An escape beginning with 0, 1 or 2 is copied through unchanged as three characters.
          if (charAfterBackslash == '0' || charAfterBackslash == '1' ||
              charAfterBackslash == '2') {
            tmpCharRepresentation = dNameStr.substring(i, i + 3);
            replaceHEXRepresentation.append(tmpCharRepresentation);
            i += 2;
            continue;
          }
          else {
            StringBuffer replaceStr = new StringBuffer();
            // Collects consecutive escapes so that multi-byte UTF-8 sequences decode together. For
            // example, "\C3\A4" gives the bytes C3 A4, which decode to one character.
            while (dNameStr.charAt(i) == '\\' &&
                   Character.isLetterOrDigit(dNameStr.charAt(i + 1))) {
              charAfterBackslash = dNameStr.charAt(i + 1);
              if (charAfterBackslash == '0' || charAfterBackslash == '1' ||
                  charAfterBackslash == '2') {
                break;
              }
              replaceStr.append(dNameStr.substring(i, i + 3));
              i += 3;
              if (i >= dNameStr.length()) {
                break;
              }
            }

            // step back, the for loop increments i again
            i--;
            byte[] b = Util.toByteArray(replaceStr.toString());
            String result = UTF8String.getStringFromUTF8Encoding(b);
            replaceHEXRepresentation.append(result);
            continue;

          }
        }
        else if (dNameStr.charAt(i) == '\\') {
          // Any other escape, such as "\\" or "\,", is copied together with the escaped character.
          replaceHEXRepresentation.append(dNameStr.substring(i, i + 2));
          i++;
        }
        else {
          replaceHEXRepresentation.append(dNameStr.charAt(i));
        }
      }
      dNameStr = replaceHEXRepresentation.toString();
      // A name ending in an escaped space is rewritten to end in "\20".
      if (dNameStr.endsWith("\\ ")) {
        dNameStr = new StringBuffer(dNameStr.substring(0, dNameStr.length() - 2)).
            append(
            "\\20").toString();
      }
      return dNameStr;
    }
    catch (Exception ex) {
      throw new IXSILRuntimeException("IXSILRuntime.01", ex);
    }
  }

  /**
   * Normalizes the path separator. That means the System dependent path separator will be
   * replaced by '/'. For example under Windows normalizePathSeparator("a\\b") 
   * returns "a/b".
   * @param candidatePath is the path to be normalized.
   * @return the normalized path.
   * @exception IXSILIllegalArgumentException if <CODE>candidatePath</CODE> is null.
   */
  public static String normalizePathSeparator(String candidatePath) { 
    checkArgForNull(candidatePath, "candidatePath");
    // When '/' is already the separator, the input is returned unchanged.
    if (File.separatorChar=='/')
      return candidatePath;
      
    StringBuffer result = new StringBuffer(candidatePath);
    int currPos = 0;
    
    while ((currPos = candidatePath.indexOf(File.separatorChar, currPos)) != -1) {
      result.setCharAt(currPos, '/');
      ++currPos;
    }
    return result.toString();
  } 
  
  /**
   * Reads bytes from the input stream until no more bytes are available. The
   * method does not leave any data in an internal byte buffer after it has terminated.
   *
   * @param inputStream holds the input stream from which the bytes are read.
   * @return the byte array holding the read bytes. An empty array is returned, if no bytes 
   *         were read.
   * @exception UtilsException if the read operation on <CODE>inputStream</CODE> fails.
   * @exception IXSILIllegalArgumentException if <CODE>inputStream</CODE> is <CODE>null</CODE>.
   */
  public static byte[] readFromInputStream(InputStream inputStream) throws UtilsException {
    checkArgForNull(inputStream, "inputStream");

    try {
      byte[] data = new byte[500];
      int nrReadBytes;
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      do {
        // A read returning 0 is skipped, and the loop continues until -1.
        nrReadBytes = inputStream.read(data);
        if (nrReadBytes > 0) {
          bout.write(data, 0, nrReadBytes);
        }
      }
      while (nrReadBytes != -1);
      return bout.toByteArray();
    }
    catch (Exception ex) {
      throw new UtilsException("Utils.03", ex);
    }
  }

  /**
   * Reads chars from the reader until no more character are available.
   *
   * @param reader holds the reader from which the chars are read.
   * @return the char array holding the read char. An empty array is returned, if no char 
   *         were read from <CODE>reader</CODE>.
   * @exception UtilsException if the read operation on <CODE>reader</CODE> fails.
   * @exception IXSILIllegalArgumentException if <CODE>reader</CODE> is <CODE>null</CODE>.
   */
  public static char[] readFromReader(Reader reader) throws UtilsException {
    checkArgForNull(reader, "reader");

    try {
      char[] data = new char[500];
      int nrReadChars;
      CharArrayWriter cOut = new CharArrayWriter();
      do {
        nrReadChars = reader.read(data);
        if (nrReadChars != -1) {
          cOut.write(data, 0, nrReadChars);
        }
      }
      while (nrReadChars != -1);
      return cOut.toCharArray();
    }
    catch (Exception ex) {
      throw new UtilsException("Utils.04", ex);
    }

  }

  /**
   * Replaces all occurences of <CODE>searchStr</CODE> in <CODE>candidateStr</CODE> by
   * <CODE>replaceStr</CODE>.
   *
   * @param candidateStr the String to be searched for <CODE>searchStr</CODE>.
   * @param searchStr the search String to be replaced by <CODE>replaceStr</CODE>.
   * @param replaceStr the String to replace <CODE>searchStr</CODE>.
   * @return the String with the replaced String(s).
   * @exception IXSILIllegalArgumentException if <CODE>candidateStr</CODE>,
   * <CODE>searchStr</CODE> or <CODE>replaceStr</CODE> is <CODE>null</CODE>.
   */
  public static String searchReplace(String candidateStr, String searchStr,
                                     String replaceStr) {
    checkArgForNull(candidateStr, "candidateStr");
    checkArgForNull(searchStr, "searchStr");
    checkArgForNull(replaceStr, "replaceStr");

    boolean contReplace = true;
    int startIndex = 0;
    StringBuffer tmpBuf = new StringBuffer(candidateStr);
    do {
      // Matching restarts after the inserted replacement, so a replacement that contains searchStr
      // is not replaced again. An empty searchStr would match at the same index forever.
      startIndex = tmpBuf.toString().indexOf(searchStr, startIndex);
      if (startIndex != -1) {
        tmpBuf.replace(startIndex, startIndex + searchStr.length(), replaceStr);
        startIndex = startIndex + replaceStr.length();
      }
      else {
        contReplace = false;
      }
    }
    while (contReplace);

    return tmpBuf.toString();
  }

  /**
   * Transforms a DName String to a Name as defined in
   * <a HREF="http://www.ietf.org/rfc/rfc2253.txt">RFC 2253</a> (Section 3).
   *
   * @param dNameStr the name to be converted to a Name. <CODE>dNameStr</CODE> must be in RFC2253s encoding. 
   * @return the Name representation of <CODE>dNameStr</CODE>. 
   * @exception RFC2253NameParserException is thrown for syntactical errors found while 
   * parsing the Name.
   */
  public static Name xMLSignatureDNameString2Name(String dNameStr) throws RFC2253NameParserException {
    // Surrounding whitespace is removed before parsing, except an escaped trailing space. A null
    // argument throws NullPointerException here.
    dNameStr = dNameStr.trim();
    if (dNameStr.endsWith("\\")) dNameStr += " ";

    return (new RFC2253NameParser(dNameStr)).parse();
  }
}
