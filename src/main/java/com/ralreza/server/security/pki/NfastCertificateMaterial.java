package com.ralreza.server.security.pki;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerException;
import com.ralreza.util.FileUtils2;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Data structure for transporting an nFast Certificate object.
 */
@ManagedOperation
public final class NfastCertificateMaterial implements CertificateMaterial {
	
	/**
	 * A binary representation of this NfastCertificateMaterial's nFast key store.
	 */
	private byte[] _keyStoreBytes;
	
	/**
	 * The list of {@link FileMaterial} objects containing the file contents from the nFast
	 * security world for this certificate entry.
	 */
	private List<FileMaterial> _keyFiles = new ArrayList<FileMaterial>();
	
	/**
	 * Default constructor.
	 */
	public NfastCertificateMaterial() {}
	
	/**
	 * Constructs a new NfastCertificateMaterial object with a certificate entry for an nFast
	 * key store.
	 * 
	 * @param cert	The certificate to create the object with.
	 * 
	 * @throws GeneralSecurityException
	 * 				There was a problem creating the nFast key store.
	 */
	public NfastCertificateMaterial(final Certificate cert) throws GeneralSecurityException,
																   IOException
	{
		// The key files are listed while the encoded key store is still in place. The finally
		// block then runs on every path, including when encoding or listing throws.
		try {
			// Encode the certificate into an nFast key store.
			_keyStoreBytes = KeyStoreUtil.encodeCertificate(cert);
			
			// Convert all relevant files to the appropriate file materials.
			for (final File file : KeyStoreUtil.listNfastFiles(_keyStoreBytes)) {
				_keyFiles.add(new FileMaterial(file));
			}
		} finally {
			// Destroy the key store.
			if (!PKIManager.isHsmEnabled()) {
				KeyStoreUtil.createKeyStore("nCipher.sworld", new StreamLoadParameter(_keyStoreBytes, null, PKIManager.SECURITY_PASSWORD));
			}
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
	 * Loads the certificate into the destination object.
	 * 
	 * @param destination
	 * 				The destination object to load the certificate entry to.
	 * 
	 * @throws ManagerException
	 *				There was a problem importing the certificate.
	 */
	@Override
	public final void loadCertificate(final FSTrustedCertificate destination)
			throws ManagerException
	{
		try {
			// On an HSM-enabled destination the transported key files and key store bytes are not
			// used at all.
			if (PKIManager.isHsmEnabled()) { // The destination appliance is HSM-enabled.
				
				// Create a dummy certificate.
				destination.setCertificate(CertificateGenerator.createDummyCertificate());
			} else { // The destination appliance is not HSM-enabled.
				
				// Get the file materials.
				final File securityWorldDirectory = new File(SecurityWorldManager.LOCAL_DIR);
				// Every key file is written into the local security world directory before the key
				// store is imported.
				for (final FileMaterial fileMaterial : _keyFiles) {
					final File nfastFile = resolveKeyFile(securityWorldDirectory, fileMaterial.getFileName());
					FileUtils2.writeBytes(nfastFile, fileMaterial.getContents(), false);
				}
				
				// Import the nFast key file.
				PKIKeyStoreUtils.importCertificate(_keyStoreBytes, "nCipher.sworld", destination);
			}
		} catch (Exception e) {
			throw new ManagerException(e.getMessage(), e);
		} finally {
			// An exception thrown from this finally block replaces any exception already
			// propagating from the try block.
			try {
				// Destroy this NfastCertificateMaterial's key store.
				if (!PKIManager.isHsmEnabled()) {
					KeyStoreUtil.createKeyStore("nCipher.sworld", new StreamLoadParameter(_keyStoreBytes, null, PKIManager.SECURITY_PASSWORD));
				}
			} catch (Exception e) {
				throw new ManagerException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Rejects any name whose canonical path, with '..' and symbolic links resolved, is the
	 * directory itself or lies outside it. Path.startsWith compares whole name elements, so /sw2/x
	 * does not count as inside /sw. Under /sw, "../x" resolves to /x and is rejected, while "a/b"
	 * is accepted. The returned file is the uncanonicalised path.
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
