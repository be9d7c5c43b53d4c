package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.util.Utils;

/**
 * A certificate hint of X509Data: the value of a certificate's subject key identifier extension
 * (<code>&lt;ds:X509SKI&gt;</code>).
 */
public class X509SKI
{
	/** The key identifier octets. */
	protected byte[] sKIValue_;

	/**
	 * @param sKIValue The key identifier octets of the subject key identifier extension.
	 */
	public X509SKI(byte[] sKIValue)
	{
		Utils.checkArgForNull(sKIValue,"sKIValue");
		// The array is kept, not copied, so later changes by the caller show through getSKIValue.
		sKIValue_ = sKIValue;
	}

	public byte[] getSKIValue()
	{
		return sKIValue_;
	}
}
