package com.ralreza.server.security.pki;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerException;
import com.ralreza.util.FileUtils2;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data structure for transporting an nFast Key Pair object.
 */
@ManagedOperation
public final class NfastKeyPairMaterial implements KeyPairMaterial {
	
	/**
	 * A binary representation of this NfastKeyPairMaterial's nFast key store.
	 */
	private byte[] _keyStoreBytes;
	
	/**
	 * The list of {@link FileMaterial} objects containing the file contents from the nFast
	 * security world for this key pair entry.
	 */
	private List<FileMaterial> _keyFiles = new ArrayList<FileMaterial>();
	
	/**
	 * Default constructor.
	 */
	public NfastKeyPairMaterial() {}
	
	/**
	 * Constructs a new NfastKeyPairMaterial object with a private key and a certificate chain in
	 * an nFast key store.
	 * 
	 * @param privateKey
	 *				The key that this NfastKeyPairMaterial object will store.
	 * @param certificateChain
	 * 				The certificate chain that corresponds to the private key.
	 * 
	 * @throws GeneralSecurityException
	 * 				There was a problem creating the key store.
	 */
	public NfastKeyPairMaterial(final PrivateKey privateKey, final Certificate[] certificateChain)
			throws GeneralSecurityException, IOException
	{
		// Key files are collected while the encoded key store exists. destroyKeyStore in the
		// finally block runs even if encoding or listing throws.
		try {
			// Encode the key into a keystore.
			setKeyStoreBytes(KeyStoreUtil.encodeKeyPair(privateKey, certificateChain));
			
			// Convert all relevant files to the appropriate file materials.
			for (final File file : KeyStoreUtil.listNfastFiles(_keyStoreBytes)) {
				_keyFiles.add(new FileMaterial(file));
			}
		} finally {
			// Destroy the key store.
			destroyKeyStore();
		}
	}
	
	public final byte[] getKeyStoreBytes()
	{
		return _keyStoreBytes;
	}
	
	public final void setKeyStoreBytes(final byte[] bytes)
	{
		_keyStoreBytes = bytes;
	}
	
	public final List<FileMaterial> getKeyFiles()
	{
		return _keyFiles;
	}
	
	public final void setKeyFiles(final List<FileMaterial> files)
	{
		_keyFiles = files;
	}
	
	/**
	 * Loads the key pair into the destination object.
	 * 
	 * @param destination
	 * 				The destination object to load the key and its certificate chain to.
	 * 
	 * @throws ManagerException
	 *				There was a problem importing the key pair.
	 */
	@Override
	public final void loadKeyPair(final FSTrustedKeyPair destination) throws ManagerException {
		try {
			// On an HSM-enabled destination the transported material is ignored. The destination
			// receives the default key pair's private key and certificate chain instead.
			if (PKIManager.isHsmEnabled()) { // The destination appliance is HSM-enabled.
				
				// Get the default key pair.
				final FSTrustedKeyPair defaultKeyPair = PKIManager.getDefaultKeyPair();
				
				// Give the destination the default key pair's key and certificate chain.
				destination.setPrivateKey(defaultKeyPair.getPrivateKey());
				destination.setCertificateChain(defaultKeyPair.getCertificateChain());
			} else { // The destination appliance is not HSM-enabled.
				
				// Get the file materials.
				final File securityWorldDirectory = new File(SecurityWorldManager.LOCAL_DIR);
				// Every key file is written into the local security world directory before
				// importKeyPair reads the key store.
				for (final FileMaterial fileMaterial : _keyFiles) {
					final File nfastFile = resolveKeyFile(securityWorldDirectory, fileMaterial.getFileName());
					FileUtils2.writeBytes(nfastFile, fileMaterial.getContents(), false);
				}

				// Import the nFast key file.
				PKIKeyStoreUtils.importKeyPair(_keyStoreBytes, "nCipher.sworld", destination);
			}
		} catch (Exception e) {
			throw new ManagerException(e.getMessage(), e);
		} finally {
			// A failure here is thrown from finally, so it replaces any exception from the try
			// block.
			try {
				// Destroy the key store.
				destroyKeyStore();
			} catch (Exception e) {
				throw new ManagerException(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * This method destroys this NfastKeyPairMaterial's key store. This method
	 * will do nothing if invoked on an HSM-enabled appliance.
	 * 
	 * @throws KeyStoreException
	 *				There was an error destroying the key store.
	 * @throws NoSuchAlgorithmException
	 *				There was an error destroying the key store.
	 * @throws CertificateException
	 *				There was an error destroying the key store.
	 * @throws IOException
	 *				There was an error destroying the key store.
	 */
	private final void destroyKeyStore() throws KeyStoreException,
											    NoSuchAlgorithmException,
											    CertificateException,
											    IOException
	{
		// Acts only when HSM is disabled, so the constructor and loadKeyPair may call it
		// unconditionally.
		if (!PKIManager.isHsmEnabled()) {
			KeyStoreUtil.createKeyStore("nCipher.sworld", new StreamLoadParameter(_keyStoreBytes, null, PKIManager.SECURITY_PASSWORD));
		}
	}

	/**
	 * Rejects any name whose canonical path is the directory itself or outside it, after '..' and
	 * symbolic links are resolved. Under /sw, "../x" resolves to /x and fails, and /sw2/x is not
	 * inside /sw. The uncanonicalised file is returned.
	 */
	private static File resolveKeyFile(final File directory, final String fileName) throws IOException
	{
		final File file = new File(directory, fileName);
		final File base = directory.getCanonicalFile();
		final File canonical = file.getCanonicalFile();
		if (canonical.equals(base) || !canonical.toPath().startsWith(base.toPath())) {
			throw new IOException("Key file name is outside the security world directory: " + fileName);
		}
		return file;
	}

}
