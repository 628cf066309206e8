package com.ralreza.server.security.pgp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.openpgp.PGPCertificateParameterBuilder;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPrivateKey;
import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.packet.PGPKeyPacket;
import cryptix.openpgp.packet.PGPPublicKeyPacket;
import cryptix.openpgp.packet.PGPSecretKeyPacket;
import cryptix.pki.CertificateBuilder;
import cryptix.pki.KeyBundleException;
import cryptix.pki.KeyBundleFactory;
import cryptix.pki.PrincipalBuilder;
import cryptix.pki.PrincipalException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Produces a matching pair of OpenPGP bundles: a signing master key with a self-signed "name
 * <email>" certificate, plus an encryption subkey bound to it. Both bundles hold the certificate
 * and public subkey, and the private bundle also holds both private keys under the request
 * passphrase.
 */
public class PgpKeyGenerator  
{
	private static final int DEFAULT_KEY_SIZE = 1024;	

	private static final String SIGNING_ALGORITHM_PREFIX = "OpenPGP/Signing/";
	private static final String PRNG_ALGORITHM = "SHA1PRNG";
	private static final String RSA_ALGORITHM = "RSA";
	private static final String DSA_ALGORITHM= "DSA";
	private static final String ENCRYPTION_ALGORITHM_PREFIX ="OpenPGP/Encryption/";	
	private static final String PROVIDER_NAME = "OpenPGP";
	private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
	
     /** Set to true to store the key lifetime as v2/v3 expiration in the key packets */
     private static final boolean V2_EXPIRATION_ENABLED = Boolean.getBoolean("com.ralreza.server.security.pgp.v2expiration");
     
     /**
	 * Generates a public and a private key ring using the data in a key generation request. The public and the private key rings
	 * can be retrieved from a key pair.
	 * 
	 * @param	keyRequest instance of a key generation request initialized with the data to create the key rings
	 * 
	 * @param	kp instance of a key pair where the resulting public and the private key rings will be placed. 
	 * 
	 * @throws	PgpKeyGenerationException gets thrown if any of the key generation steps fails. In case of an exception
	 * 			no keys can be retrieved from the key pair.
	 */	
	public void generateKeyBundles( KeyGenRequest keyRequest, KeyBundlePair kp ) throws PgpKeyGenerationException
	{		
		// Both empty bundles are created first, so a missing provider fails before any key
		// material is generated.
		PGPKeyBundle publicBundle = createEmptyBundle();
		PGPKeyBundle privateBundle = createEmptyBundle();
		
		// The signing step must run first because generateEncryptionSubkeys reads the master
		// private key back out of privateBundle to sign the subkey.
		generateSigningKeys( keyRequest, publicBundle, privateBundle );					
		generateEncryptionSubkeys( keyRequest, publicBundle, privateBundle );  
		
		// The pair is only filled after both steps succeed, so on any exception kp is left as it
		// was.
		kp.setPublicBundle( publicBundle );
		kp.setPrivateBundle( privateBundle );
	}
	
	/**
	 * Creates and initializes a key bundle to add keys to.
	 * 
	 * @return instance of a key bundle
	 * @throws PgpKeyGenerationException gets thrown if initializing the key bundle fails.
	 * 
	 */
	public PGPKeyBundle createEmptyBundle() throws PgpKeyGenerationException
	{
		PGPKeyBundle bundle = null;

		try
		{
			// The cast relies on the provider registered as "OpenPGP" handing back a PGPKeyBundle.
			bundle = (PGPKeyBundle)KeyBundleFactory.getInstance( PROVIDER_NAME ).generateEmptyKeyBundle();
		}
		catch ( NoSuchAlgorithmException e )
		{
			LOGGER.warning( "OPGP_ERR_PROVIDER_MISSING", e );			
		}
		catch ( KeyBundleException e )
		{
			LOGGER.warning( "OPGP_ERR_EMPTY_BUNDLES", e );
		}

		// Both catch blocks fall through with bundle still null, so each cause is logged under its
		// own key and then reported with one common message.
		if ( bundle == null )
		{
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString( "OPGP_ERR_EMPTY_BUNDLES" ) );
		}

		return bundle;
	}

	/**
	 * Generates the signing keys with the certificate and adds them to the bundle
	 * 
	 * @param keyRequest
	 * @param publicBundle
	 * @param privateBundle
	 * @throws PgpKeyGenerationException
	 */
	public void generateSigningKeys( KeyGenRequest keyRequest, PGPKeyBundle publicBundle,
		PGPKeyBundle privateBundle ) throws PgpKeyGenerationException
    {
		String keyAlg = keyRequest.getKeyAlgorithm();
		// For example "RSA" becomes "OpenPGP/Signing/RSA"; the request value is used as given and
		// must match a registered algorithm name.
		String alg = SIGNING_ALGORITHM_PREFIX + keyAlg;
		int keySize = keyRequest.getKeySize();

		// DSA signing keys are always generated with 1024 bits
		if(keyAlg.equals(DSA_ALGORITHM) && keySize != DEFAULT_KEY_SIZE)
			keySize = DEFAULT_KEY_SIZE;

        KeyPairGenerator keyGen = getKeyPairGenerator( alg );

        // This one generator also seeds the certificate signature and the passphrase protection of
        // the private key below.
        SecureRandom sr = createSecureRandom();
        
        keyGen.initialize( keySize, sr  );
		
		KeyPair keyPair = keyGen.generateKeyPair();
		PublicKey pubKey = keyPair.getPublic();
		PrivateKey privKey = keyPair.getPrivate();

        // With -Dcom.ralreza.server.security.pgp.v2expiration=true the lifetime goes into the
        // packets, but a lifetime of 0 (no future expiry) leaves them untouched. Without the
        // property, -1 is written whatever the requested expiry.
        if (V2_EXPIRATION_ENABLED)	// store the key lifetime in the key packets
        {
            long keyLifetime = computeKeyLifetime( keyRequest );

            if (keyLifetime > 0)
            {
                // The cast to int keeps whole seconds, e.g. 30 days is 2592000. Lifetimes beyond
                // Integer.MAX_VALUE seconds (about 68 years) do not fit in an int.
                int expirationSeconds = (int)TimeUnit.MILLISECONDS.toSeconds( keyLifetime );
                setPublicKeyExpiration( pubKey, expirationSeconds );
                setPrivateKeyExpiration( privKey, expirationSeconds );
            }
        }
        else
        {
            setPublicKeyExpiration( pubKey, -1 );
            setPrivateKeyExpiration( privKey, -1 );
        }

		// The user ID has to exist before the certificate, because it is signed into it.
		Principal userIde = buildUserId( keyRequest );		
		//Creating self-signed certificate of the signing key pair we just created.
		Certificate cert = createSelfSignedCertificate( keyRequest, sr, pubKey,
			privKey, userIde );

		// The same certificate instance goes into both bundles, each failure with its own message
		// key.
		try
		{
			publicBundle.addCertificate( cert );
		}
		catch ( KeyBundleException e )
		{
			LOGGER.warning( "OPGP_ERR_UNABLE_TO_ADD_CERT_TO_PUBLIC_BUNDLE", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_UNABLE_TO_ADD_CERT_TO_PUBLIC_BUNDLE" ) );
		}

		try
		{
			privateBundle.addCertificate( cert );
		}
		catch ( KeyBundleException e )
		{
			LOGGER.warning( "OPGP_ERR_UNABLE_TO_ADD_CERT_TO_PRIVATE_BUNDLE", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_UNABLE_TO_ADD_CERT_TO_PRIVATE_BUNDLE" ) );
		}

		try
		{
			// The passphrase must be non-null because toCharArray is called on it.
			// generateEncryptionSubkeys later unlocks this key with the same passphrase.
			privateBundle.addPrivateKey( privKey, pubKey, keyRequest
				.getPassphrase().toCharArray(), sr );
		}
		catch ( KeyBundleException e )
		{
			LOGGER.severe( "OPGP_ERR_UNABLE_TO_ADD_PRIVATE_KEY_TO_BUNDLE", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_UNABLE_TO_ADD_PRIVATE_KEY_TO_BUNDLE" ) );
		}
    }

	/**
	 * Sets up and creates self-signed certificate of the signing key pair
	 * 
	 * @param keyRequest
	 * @param sr
	 * @param pubKey
	 * @param privKey
	 * @param userIde
	 * @return the self-signed certificate
	 * @throws PgpKeyGenerationException
	 */
	private Certificate createSelfSignedCertificate( KeyGenRequest keyRequest, SecureRandom sr,
		PublicKey pubKey, PrivateKey privKey, Principal userIde )
		throws PgpKeyGenerationException
	{
		Certificate certificate = null;
		try
		{
			// "OpenPGP/Self" selects the self-signing builder, so privKey signs the certificate
			// for pubKey.
			CertificateBuilder certBuilder = CertificateBuilder
				.getInstance( PROVIDER_NAME +"/Self" );
			
			PGPCertificateParameterBuilder builder = new PGPCertificateParameterBuilder( 
				privKey );
						
			long milliSecondsUntilExpiration = computeKeyLifetime( keyRequest );

			Date ed = new Date( milliSecondsUntilExpiration );
			builder.setExpirationDate( ed );			
			
			certificate = certBuilder.build( pubKey, userIde, privKey, sr, builder.build() );
		}
		catch ( NoSuchAlgorithmException e )
		{
			LOGGER.warning( "OPGP_ERR_PROVIDER_MISSING", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_PROVIDER_MISSING" ) );				 
		}
		catch ( Exception e )
		{
			LOGGER.warning( "OPGP_ERR_SELF_SIGNED_CERT_GEN_FAILED", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_SELF_SIGNED_CERT_GEN_FAILED" ) );
		}

		// This guards against a builder that returns null instead of throwing.
		if ( certificate == null )
		{
			LOGGER.warning( "OPGP_ERR_SELF_SIGNED_CERT_GEN_FAILED" );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_SELF_SIGNED_CERT_GEN_FAILED" ) );
		}
		return certificate;
	}

	/**
	 * Builds "name <email>". StringBuilder.append writes a null name or email as the text "null".
	 */
	private Principal buildUserId( KeyGenRequest keyRequest ) throws PgpKeyGenerationException
	{
		// Building the PGP user ID which is put into the self-signed certificate.
		StringBuilder userStr = new StringBuilder();
		userStr.append( keyRequest.getName() );
		userStr.append( " <" );
		userStr.append( keyRequest.getEmail() );
		userStr.append( ">" );
		String userIde = userStr.toString();

		Principal pubUserId;
		try
		{
			pubUserId = PrincipalBuilder.getInstance( PROVIDER_NAME +"/UserID" ).build( 	userIde );
		}
		catch ( NoSuchAlgorithmException e )
		{
			LOGGER.warning( "OPGP_ERR_PROVIDER_MISSING", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_PROVIDER_MISSING" ) );
			
		}
		catch ( PrincipalException e )
		{
			LOGGER.warning( "OPGP_ERR_PRINCIPAL_USERID_GEN_FAILED", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_PRINCIPAL_USERID_GEN_FAILED" ) );
		}

		return pubUserId;
	}

    /**
	 * Sets the v2/v3 expiration value in the packet of a PGP private key.
	 * 
	 * @param privKey -
	 *            The private key on which we are going to set the expiration
	 * @param expirationdateConverted -
	 *            Number of seconds before the key expires, or -1
	 */
	private void setPrivateKeyExpiration(PrivateKey privKey, int expirationdateConverted)
	{
		// Keys that are not OpenPGP keys, or whose packet is not a secret-key packet, are left
		// unchanged without error.
		if (privKey instanceof PGPPrivateKey)
		{
			PGPKeyPacket skpkt = ((PGPPrivateKey) privKey).getPacket();
			if (skpkt instanceof PGPSecretKeyPacket)
			{
				PGPSecretKeyPacket pkt = (PGPSecretKeyPacket) skpkt;
				pkt.setV23ExpirationDate(expirationdateConverted);
			}
		}
	}

	/**
	 * Sets the v2/v3 expiration value in the packet of a PGP public key.
	 * 
	 * @param pubKey -
	 *            The public key on which we are going to set the expiration
	 * @param expirationdateConverted -
	 *            Number of seconds before the key expires, or -1
	 */
	private void setPublicKeyExpiration(PublicKey pubKey, int expirationdateConverted)
	{
		// Keys that are not OpenPGP keys, or whose packet is not a public-key packet, are left
		// unchanged without error.
		if (pubKey instanceof PGPPublicKey)
		{
			PGPKeyPacket pkpkt = ((PGPPublicKey) pubKey).getPacket();
			if (pkpkt instanceof PGPPublicKeyPacket)
			{
				PGPPublicKeyPacket pkt = (PGPPublicKeyPacket) pkpkt;
				pkt.setV23ExpirationDate(expirationdateConverted);
			}
		}
	}

	/**
	 * Return the difference between current date and expiration date of the key 
     * (in milliseconds), or 0 if there is no expiration date in the future.
	 */
	private long computeKeyLifetime(KeyGenRequest keyRequest)
	{

		// "Now" is read once so the comparison and the subtraction agree. An expiry 2 days ahead
		// gives 172800000. A null, current or past expiry gives 0. Each call reads its own "now",
		// so separate calls differ by the time elapsed between them.
		Date currentDate = new Date();
		Date expirationDate = keyRequest.getExpiryDate();
		
		long milliSecondsUntilExpiration = 0L;
		
		if ( expirationDate != null )
		{
			if ( expirationDate.after( currentDate ) )
			{
				long current = currentDate.getTime();
				long expiration = expirationDate.getTime();

				milliSecondsUntilExpiration = expiration - current;	
			}			
		}

        return milliSecondsUntilExpiration;
    }

	/**
	 * Generates the encryption subkeys and adds them to the bundle
	 * 
	 * @param keyRequest
	 * @param publicBundle
	 * @param privateBundle
	 * @throws PgpKeyGenerationException
	 */
	public void generateEncryptionSubkeys( KeyGenRequest keyRequest, PGPKeyBundle publicBundle,
		PGPKeyBundle privateBundle ) throws PgpKeyGenerationException
	{

		// A DSA master gets a subkey of the request's subkey algorithm and subkey size, not
		// clamped like the DSA signing key. An RSA master gets an RSA subkey of the master's key
		// size.
		String keyAlg = keyRequest.getKeyAlgorithm();
		
		String alg = null;
		int size = DEFAULT_KEY_SIZE;
		if ( DSA_ALGORITHM.equals( keyAlg ) )
		{
			alg = ENCRYPTION_ALGORITHM_PREFIX + keyRequest.getSubkeyAlgorithm();
			size = keyRequest.getSubkeySize();			
		}
		else if ( RSA_ALGORITHM.equals( keyAlg ) )
		{
			size = keyRequest.getKeySize();
			alg = ENCRYPTION_ALGORITHM_PREFIX + RSA_ALGORITHM;
		}
		
		KeyPairGenerator encryptKeyGen = getKeyPairGenerator( alg );

		// This is a fresh generator, separate from the one used for the signing key.
		SecureRandom sr = createSecureRandom();
	
		encryptKeyGen.initialize( size,  sr  );
		
		KeyPair encryptKeyPair = encryptKeyGen.generateKeyPair();
		PublicKey encryptPubKey = encryptKeyPair.getPublic();
		PrivateKey encryptPrivKey = encryptKeyPair.getPrivate();

		// The same passphrase unlocks the master key and protects the new private subkey, so both
		// keys end up under one passphrase.
		char[] pass = keyRequest.getPassphrase().toCharArray();

		// Master private key, used to sign the public subkey
		PrivateKey privKeyMaster;
		try
		{
			// The first public key in privateBundle is taken as the master, which relies on
			// generateSigningKeys having added it. An UnrecoverableKeyException means the
			// passphrase did not unlock the stored key.
			privKeyMaster = privateBundle.getPrivateKey( 
				(PublicKey) privateBundle.getPublicKeys().next(), pass );
		}
		catch ( UnrecoverableKeyException e )
		{
			LOGGER.warning( "OPGP_ERR_WRONG_PASSPHRASE", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_WRONG_PASSPHRASE" ) );
		}
		
		try
		{
			// The subkey binding is signed by the master key. The expiry is passed straight from
			// the request and may be null.
			publicBundle.addPublicSubKey( encryptPubKey, privKeyMaster, keyRequest.getExpiryDate() );
		}
		catch ( KeyBundleException e )
		{
			LOGGER.severe( "OPGP_ERR_UNABLE_TO_ADD_PUBLIC_SUBKEY_TO_PUBLIC_BUNDLE", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_UNABLE_TO_ADD_PUBLIC_SUBKEY_TO_PUBLIC_BUNDLE" ) );
		}

		try
		{
			// This passes publicBundle, which already holds the subkey signed in the previous
			// step, so the order of these calls matters.
			privateBundle.addPublicSubKey( encryptPubKey, publicBundle );
		}
		catch ( KeyBundleException e )
		{
			LOGGER.warning( "OPGP_ERR_UNABLE_TO_ADD_PUBLIC_SUBKEY_TO_PRIVATE_BUNDLE", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_UNABLE_TO_ADD_PUBLIC_SUBKEY_TO_PRIVATE_BUNDLE" ) );
		}

		try
		{
			privateBundle.addPrivateSubKey( encryptPrivKey, encryptPubKey, pass, sr );
		}
		catch ( KeyBundleException e )
		{
			LOGGER.warning( "OPGP_ERR_UNABLE_TO_ADD_PRIVATE_SUBKEY_TO_PRIVATE_BUNDLE", e );
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_UNABLE_TO_ADD_PRIVATE_SUBKEY_TO_PRIVATE_BUNDLE" ) );
		}
	}

	/**
	 * Resolved through the JCA by names such as "OpenPGP/Encryption/RSA". An unknown name becomes
	 * a PgpKeyGenerationException.
	 */
	private KeyPairGenerator getKeyPairGenerator( String alg ) throws PgpKeyGenerationException		
	{
		KeyPairGenerator keyGen = null;
		try
		{
			keyGen = KeyPairGenerator.getInstance( alg );
		}
		catch ( NoSuchAlgorithmException e )
		{
			LOGGER.warning( "OPGP_ERR_PROVIDER_MISSING", e );
			
			throw new PgpKeyGenerationException( ResourceBundleWrapper.LOGGING.getString(
				"OPGP_ERR_PROVIDER_MISSING" ) );
		}
		return keyGen;
	}
	
	/**
	 * Unlike the other helpers, this wraps the cause directly and logs nothing.
	 */
	private SecureRandom createSecureRandom() throws PgpKeyGenerationException
	{
		SecureRandom sr = null;

		try
		{
			sr = SecureRandom.getInstance( PRNG_ALGORITHM );
		}
		catch ( NoSuchAlgorithmException e )
		{
			throw new PgpKeyGenerationException( e );
		}

		return sr;
	}
							
} /* End of class PgpKeyGenerator */
