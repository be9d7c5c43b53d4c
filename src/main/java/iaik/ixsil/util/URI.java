/*
 * Holds a URI split into scheme, authority, path, query and fragment reference, each kept in
 * escaped form. The string constructor scans the components left to right with parseComponent,
 * moving a cursor over the characters each component allows and stopping at the next delimiter.
 * The component constructor instead escapes raw parts it is given. toString and
 * getURIWithoutReference rebuild the text, the Unescaped getters decode %-escapes, and
 * absolutizeURI resolves a relative URI against a base. isEmpty and isReference rely on the string
 * constructor leaving the path as an empty string rather than null.
 */
package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.exceptions.UtilsException;

public class URI {

  protected static final String UNRESERVED_= "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'()"; // SUPPRESS CHECKSTYLE VisibilityModifier
  protected static final String RESERVED_= ";/?:@&=+$,"; // SUPPRESS CHECKSTYLE VisibilityModifier
  /**
   * None of these sets contains '#', so a fragment delimiter always ends a component; only query
   * and reference admit '?', and the authority set lacks '/', so the path ends the authority.
   */
  protected static final String SCHEME_CHARS_ = UNRESERVED_ + "+-.";
  protected static final String AUTHORITY_CHARS_ = UNRESERVED_ + ";:@&=+$,";
  protected static final String PATH_CHARS_ = UNRESERVED_ + ";/:@&=+$,";
  protected static final String QUERY_CHARS_ = UNRESERVED_ + ";/?:@&=+$,";
  protected static final String REFERENCE_CHARS_ = QUERY_CHARS_;

  protected String scheme_ = null;
  protected String authority_ = null;
  protected String path_ = null;
  protected String query_ = null;
  protected String reference_ = null;

  public URI (String newUri) throws URIException {
    Utils.checkArgForNull(newUri, "uri");

    int cursor = 0;

    this.scheme_= parseComponent(newUri, cursor, SCHEME_CHARS_);
    cursor+= this.scheme_.length();

    if (this.scheme_.length() == 0) {
      // if we have a delimiter at the scheme position, the scheme is illegal
      if (cursor < newUri.length() && newUri.charAt(cursor) == ':') {
        Object[] objs= {newUri};
        throw new URIException("URI.01", objs);
      }
      this.scheme_= null;
    }
    else {
      // if there is no delimiter here, the scheme has not existed originally
      if (cursor == newUri.length() || newUri.charAt(cursor) != ':') {
        this.scheme_= null;
        cursor= 0;
      }
      else {
        cursor++;
      }
    }

    if (cursor <= newUri.length() - 2 && newUri.substring(cursor, cursor+2).equals("//")) {
      cursor+= 2;

      this.authority_= parseComponent(newUri, cursor, AUTHORITY_CHARS_);
      cursor+= this.authority_.length();
    }

    this.path_= parseComponent(newUri, cursor, PATH_CHARS_);
    cursor+= this.path_.length();

    if (cursor <= newUri.length()-1 && newUri.substring(cursor, cursor+1).equals("?")) {
      cursor++;

      this.query_= parseComponent(newUri, cursor, QUERY_CHARS_);
      cursor+= this.query_.length();
    }

    if (cursor <= newUri.length()-1 && newUri.substring(cursor, cursor+1).equals("#")) {
      cursor++;

      this.reference_= parseComponent(newUri, cursor, REFERENCE_CHARS_);
      cursor+= this.reference_.length();
    }

    // Any character not consumed by a component makes the URI invalid; e.g. a b stops the path at
    // the space and throws URI.01.
    if (cursor < newUri.length()) {
      Object[] objs= {newUri};
      throw new URIException("URI.01", objs);
    }
  }

  /**
   * Parts are escaped but not parsed, so a null path stays null, and such a URI is neither empty
   * nor a reference by isEmpty and isReference.
   */
  public URI (String scheme_, String authority_, String path_, String query_, String reference_) {
    if (scheme_ != null) {
      this.scheme_= escape(scheme_, SCHEME_CHARS_);
    }
    if (authority_ != null) {
      this.authority_= escape(authority_, AUTHORITY_CHARS_);
    }
    if (path_ != null) {
      this.path_= escape(path_, PATH_CHARS_);
    }
    if (query_ != null) {
      this.query_= escape(query_, QUERY_CHARS_);
    }
    if (reference_ != null) {
      this.reference_= escape(reference_, REFERENCE_CHARS_);
    }
  }

  public static URI absolutizeURI(URI base, URI candidate) throws URIException {
    // arguments are enforced not to be null
    Utils.checkArgForNull(base, "base");
    Utils.checkArgForNull(candidate, "candidate");

    // result is a fresh parse of the candidate text, so its query and reference come from the
    // candidate, and later changes leave the candidate untouched.
    URI result= new URI(candidate.toString());

    boolean otherThanReference = candidate.authority_ != null
                                      ||  (candidate.path_ != null && candidate.path_.length() > 0)
                                      ||  candidate.query_ != null;

    // A pure fragment such as #foo, and any URI with its own scheme, is returned as copied without
    // taking anything from base.
    if ((candidate.scheme_ == null) && !otherThanReference) {
      return result;
    }

    if (candidate.scheme_ != null) {
      return result;
    }

    result.scheme_= base.scheme_;

    // otherThanReference is already true here, so this reduces to whether the candidate has its
    // own authority; if it does, both authority and path stay the candidate's.
    boolean haveAbsolute=
      otherThanReference
        &&  candidate.authority_ != null;

    if (!haveAbsolute) {
      result.authority_= base.authority_;
    }

    if (!haveAbsolute && candidate.path_ != null) {
      if (!candidate.path_.startsWith("/")) {
        try {
          result.path_=
            Utils.absolutizePath((base.authority_ != null && "".equals(base.path_)) ? "/" : base.path_, candidate.path_, '/');
        }
        catch (UtilsException e) {
          throw new URIException("URI.02", e);
        }
      }
    }
    return result;
  }

  protected String escape(String original, String allowedChars) {
    Utils.checkArgForNull(original, "original");
    Utils.checkArgForNull(allowedChars, "allowedChars");

    StringBuffer buffer=  new StringBuffer();
    byte[] octets= null;

    try {
      octets= original.getBytes("UTF8");
    }
    catch (Exception e) {
      // never happens for UTF8
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }

    for (int i= 0; i < octets.length; i++) {
      // Masking maps a negative byte into 0..255. Every byte from 128 up, which covers each octet
      // of a non-ASCII character, becomes %XX, as does any ASCII character outside allowedChars: a
      // space becomes %20, and é (C3 A9) becomes %c3%a9 with lower-case hex.
      int thisByte= 0x00FF & octets[i];

      if (thisByte < 128
          && allowedChars.indexOf((char)thisByte) != -1) {
        buffer.append((char)thisByte);
      }
      else {
				buffer.append('%');
        // always two hex digits, as expected by unescape
        if (thisByte < 16) {
          buffer.append('0');
        }
        buffer.append(Integer.toHexString(thisByte));
      }
    }

    return buffer.toString();
  }

  public String getAuthority() { // SUPPRESS CHECKSTYLE DesignForExtension
    return this.authority_;
  }

  public String getAuthorityUnescaped() { // SUPPRESS CHECKSTYLE DesignForExtension
    return (this.authority_ == null) ? null : unescape(this.authority_);
  }

  public String getPath() { // SUPPRESS CHECKSTYLE DesignForExtension
    return this.path_;
  }

  public String getPathUnescaped() { // SUPPRESS CHECKSTYLE DesignForExtension
    return (this.path_ == null) ? null : unescape(this.path_);
  }

  public String getQuery() { // SUPPRESS CHECKSTYLE DesignForExtension
    return this.query_;
  }

  public String getQueryUnescaped() { // SUPPRESS CHECKSTYLE DesignForExtension
    return (this.query_ == null) ? null : unescape(this.query_);
  }

  public String getReference() { // SUPPRESS CHECKSTYLE DesignForExtension
    return this.reference_;
  }

  public String getReferenceUnescaped() { // SUPPRESS CHECKSTYLE DesignForExtension
    return (this.reference_ == null) ? null : unescape(this.reference_);
  }

  public String getScheme() { // SUPPRESS CHECKSTYLE DesignForExtension
    return this.scheme_;
  }

  public String getSchemeUnescaped() { // SUPPRESS CHECKSTYLE DesignForExtension
    return (this.scheme_ == null) ? null : unescape(this.scheme_);
  }

  public String getURIWithoutReference() { // SUPPRESS CHECKSTYLE DesignForExtension
    StringBuffer buffer = new StringBuffer();
		if (this.scheme_ != null) {
			buffer.append(this.scheme_ + ":");
		}
		if (this.authority_ != null) {
			buffer.append("//" + this.authority_);
		}
		if (this.path_ != null) {
			buffer.append(this.path_);
		}
		if (this.query_ != null) {
      buffer.append("?" + this.query_);
		}
    return buffer.toString();
  }

  public boolean isAbsolute() { // SUPPRESS CHECKSTYLE DesignForExtension
    return (this.scheme_ != null);
  }

	public boolean isEmpty() { // SUPPRESS CHECKSTYLE DesignForExtension
		return (this.scheme_ == null &&
						this.authority_ == null &&
						"".equals(this.path_) &&
						this.query_ == null &&
						this.reference_ == null);
	}

	/**
	 * True for a parsed #foo, the only form besides the empty URI that the resolver accepts.
	 */
	public boolean isReference() { // SUPPRESS CHECKSTYLE DesignForExtension
		return (this.scheme_ == null &&
						this.authority_ == null &&
						"".equals(this.path_) &&
						this.query_ == null &&
						this.reference_ != null);
	}

  protected String parseComponent (String origString, int startIndex, String allowedChars) {
    // check parameters
    Utils.checkArgForNull(origString, "uri");
    Utils.checkArgForCondition(
      "fromIndex",
      startIndex < 0
        || startIndex > origString.length());
    Utils.checkArgForNull(allowedChars, "allowedChars");

    // '%' is accepted in every component so that escape triples stay inside it; the hex digits are
    // already unreserved.
    String myAllowedChars = allowedChars + "%";
		int i = startIndex;
    // Scanning stops at the first disallowed character or at the end, so the component may be
    // empty, e.g. when startIndex sits on a delimiter or equals the string length.
    while (i < origString.length() && myAllowedChars.indexOf(origString.charAt(i)) != -1) {
			i++;
    }
		int endIndex = i;
		return origString.substring(startIndex, endIndex);
  }

  public String toString() { // SUPPRESS CHECKSTYLE DesignForExtension
    StringBuffer buffer = new StringBuffer();
		if (this.scheme_ != null) {
			buffer.append(this.scheme_ + ":");
		}
		if (this.authority_ != null) {
			buffer.append("//" + this.authority_);
		}
		if (this.path_ != null) {
			buffer.append(this.path_);
		}
		if (this.query_ != null) {
			buffer.append("?" + this.query_);
		}
		if (this.reference_ != null) {
			buffer.append("#" + this.reference_);
		}
		return buffer.toString();
  }

  public String toUnescapedString() { // SUPPRESS CHECKSTYLE DesignForExtension
    return unescape(this.toString());
  }

  /**
   * Decodes %-escaped UTF-8 sequences of up to four octets.
   */
  protected String unescape(String escaped) {
    Utils.checkArgForNull(escaped, "escaped");

    StringBuffer buffer = new StringBuffer (escaped.length());
    int[] code= null;

    for (int i= 0; i < escaped.length(); i++) {
      char c = escaped.charAt(i);

      if (c != '%') {
        buffer.append(c);
      }
      else {
        code= new int[4];
        // Reads the two hex digits after '%'; a '%' without two following characters makes
        // substring throw, and non-hex digits make parseInt throw.
        code[0]= Integer.parseInt(escaped.substring(i+1, i+3), 16);

        // Four-octet lead byte 11110xxx, as escape writes a character outside the basic plane.
        if ((code[0] & 0xF8) == 0xF0) {
          // Each continuation octet is read at a fixed offset, which assumes it follows as its own
          // %XX triple directly after the previous one.
          code[1]= Integer.parseInt(escaped.substring(i+4, i+6), 16);
          code[2]= Integer.parseInt(escaped.substring(i+7, i+9), 16);
          code[3]= Integer.parseInt(escaped.substring(i+10, i+12), 16);

          // appendCodePoint writes a supplementary character as a surrogate pair; e.g.
          // %F0%9F%98%80 yields (0 << 18) + (0x1F << 12) + (0x18 << 6) + 0 = 0x1F600.
          buffer.appendCodePoint(
            ((code[0] & 0x07) << 18)
              + ((code[1] & 0x3F) << 12)
              + ((code[2] & 0x3F) << 6)
              + (code[3] & 0x3F));
          // Skips the remaining 11 of the 12 characters in four triples; the loop's own increment
          // covers the first.
          i+= 11;
        }
        else if ((code[0] & 0xE0) == 0xE0) {
          code[1]= Integer.parseInt(escaped.substring(i+4, i+6), 16);
          code[2]= Integer.parseInt(escaped.substring(i+7, i+9), 16);

          buffer.append(
            (char)
              (((code[0] & 0x0F) << 12)
                + ((code[1] & 0x3F) << 6)
                + (code[2] & 0x3F)));
          i+= 8;
        }
        else if ((code[0] & 0xC0) == 0xC0) {
          // Example: %C3%A9 gives (0x03 << 6) + 0x29 = 233, which is é, and the index moves past
          // all six characters.
          code[1]= Integer.parseInt(escaped.substring(i+4, i+6), 16);

          buffer.append(
            (char)
              (((code[0] & 0x1F) << 6)
              + (code[1] & 0x3F)));
          i+= 5;
        }
        else if ((code[0] & 0x80) == 0) {
          buffer.append((char)code[0]);
          i+= 2;
        }
        else {
          throw new IXSILRuntimeException("IXSILRuntime.01");
        }
      }
    }

    return buffer.toString();
  }

}
