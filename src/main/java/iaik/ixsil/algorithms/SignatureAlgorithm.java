package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.security.Key;
import java.security.Provider;
import java.security.Security;

/**
* This class is the base class of all signature algorithms. It provides
* features which are common to all algorithms.
*/
public abstract class SignatureAlgorithm extends Algorithm
{
	//------------------------------MEMBER VARIABLES--------------------------

	// the name of the JCE provider to use for security operations
	protected String jCEProviderName_;

	// the signed info input data
	protected InputStream input_;

	//----------------------MAIN FUNCTIONALITY--------------------------------

	/**
	* Calculates the signature or MAC of the input data and returns the
	* result.
	* @return the signature as an input stream
	* @exception alge the algorithm can not be performed
	*            (e. g. no key, no input, internal error)
	*/
	public abstract InputStream sign() throws AlgorithmException;

	/**
	* Tests if the calculation of the signature or MAC of the input data
	* equals the passed signature or MAC.
	* @param signature the signature to check for as an input stream
	* @return true if the passed signature could be verified,
	*         false otherwise
	* @exception alge the algorithm can not be performed
	*            (e. g. no key, no input, internal error,
	*            signature has wrong length)
	*/
	public abstract boolean verify(InputStream signature)
		throws AlgorithmException;

	/**
	* Tests if an appropriate verifier key has been set for verification.
	* @return true if no appropriate verifier key has been set,
	*         false otherwise
	*/
	public abstract boolean verifierKeyUnknown();

	/**
	* Sets the public or secret key needed for the signature/MAC verification.
	* @param verifierKey the verifier key
	* @exception alge the algorithm does not process this key
	*/
	public abstract void setVerifierKey(Key verifierKey)
		throws AlgorithmException;

	//--------------------------ATTRIBUTE ACCESS------------------------------

	/**
	* Sets the input data which is to be signed or MAC'ed or which signature or
	* MAC is to be verified. For specific input types appropriate functions
	* exist in subclasses.
	* @param input the input data which is to be signed or MAC'ed or which
	*        signature or MAC is to be verified, as an input stream
	*/
	public void setInput(InputStream input)
	{
		// Null is rejected here, so sign and verify can treat a null input_ as meaning no input
		// was ever set.
		Utils.checkArgForNull(input, "input");
		input_ = input;
	}

	/**
	* Sets the name of the JCE provider (e. g. SunJCE, IAIK-JCE) to use
	* for security operations. If no JCE provider is set (null) the JCE
	* provider of highest priority is used which implements the needed
	* security service (digest, message authentication code (MAC),
	* signature).
	* @param providerName the name of the JCE provider
	*        (can be null, registered provider are listed in [java.home]/lib/security/java.security)
	* @exception alge the algorithm does not process the JCE
	*            provider name (e. g. no JCE provider with this
	*            name could be found)
	*/
	public void setJCEProviderName(String providerName) throws AlgorithmException
	{
		// Null clears any earlier choice. getInstance then picks the highest-priority provider
		// that offers the service.
		if (providerName == null)
		{
			jCEProviderName_ = null;
			return;
		}

		// This is an exact, case-sensitive match against the providers installed at call time. It
		// does not check that the provider implements the needed algorithm; that only shows up
		// later, from getInstance.
		Provider[] providers = Security.getProviders();

		int p = 0;
		while ((p < providers.length) &&
			(!providers[p].getName().equals(providerName)))
		{
			p++;
		}

		// p reaches providers.length only when no name matched.
		if (p < providers.length)
		{
			jCEProviderName_ = providerName;
		}
		else
		{
			// The unknown name becomes the message argument, and jCEProviderName_ keeps its
			// previous value.
			throw new AlgorithmException("Algorithm.48",
				new Object[]
				{
					providerName
				});
		}
	}
}
