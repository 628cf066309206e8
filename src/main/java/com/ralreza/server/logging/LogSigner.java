package com.ralreza.server.logging;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.SecurityChecker;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.VerificationRequest;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.XmlSignaturePolicy;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods for digitally signing and verifying the digital signatures of log files.
 *
 */
final class LogSigner {

    /**
     * Prevent instantiation.
     */
    private LogSigner() {
    }

    /**
     * Digitally signs the specified log file. A file-level digital signature will be created for the entire log file.
     * The signature will be inserted into the existing file. Use to sign any existing log file.
     *
     * @param file file to sign
     * @throws SecurityException                     if there is any problem signing the file
     * @throws IOException                           if there is any problem reading from the or writing to the file
     * @throws DataFunnelExportException             if any problem was encountered creating the digital signature
     */
    public static void signFile(File file) throws SecurityException, IOException, DataFunnelExportException {
        // The alias read here decides both the key lookup below and the "Web Admin GUI" special
        // case.
        LoggingConfiguration configuration = LoggingManager.getInstance().getLoggingConfiguration();

        // The whole file, plus the footer, is held in memory. The footer is appended before
        // signing, so the signature covers it and the file written back contains it.
        // LogArchiveTask relies on this when it skips adding a footer to a signed file.
        byte[] data;
        try (final FileInputStream fis = new FileInputStream(file); final InputStream in = LogFileReader.wrapXmlDocumentWithFooter(fis); final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            StreamUtils.copy(in, baos);
            data = baos.toByteArray();
        }
        DataFunnel funnel = new DataFunnel(data, null);

        final PKIManager pkiMngr = PKIManager.getInstance();
        String alias = configuration.getKeyPairAlias();
        // The signature algorithm follows the key pair's public key type. Any type other than RSA,
        // DSA or EC falls back to "RSA".
        String keyType = pkiMngr.getFSTrustedKeyPair(alias).getPublicKey().getAlgorithm();
        String sigAlgo;
        if ("RSA".equals(keyType)) {
            sigAlgo = "RSA";
        } else if ("DSA".equals(keyType)) {
            sigAlgo = "DSA";
        } else if ("EC".equals(keyType)) {
            sigAlgo = "ECDSA";
        } else {
            sigAlgo = "RSA";
        }

        // The "/log" element is signed with a SHA-1 digest and "exclusive" canonicalization. The
        // signed result is written into funnel, not into the file.
        final XmlSignaturePolicy sigPolicy = new XmlSignaturePolicy(alias, sigAlgo, "SHA-1", new String[] { "/log" }, null, 1, "exclusive", true, false, false, 3, true, "", funnel, new ProcessState());
        sigPolicy.setPrivateKeyRequired(true);
        // For this literal alias, the default key pair's private key and certificate chain are
        // used. The alias itself still goes to the policy above.
        if ("Web Admin GUI".equals(configuration.getKeyPairAlias())) {
            FSTrustedKeyPair web = PKIManager.getDefaultKeyPair();
            sigPolicy.setPrivateKey(web.getPrivateKey());
            sigPolicy.setCertificates(web.getCertificateChain());
        }

        SecurityChecker.getInstance().sign(sigPolicy);

        // The file is overwritten only after sign returns. If signing throws, the original file is
        // left unchanged.
        try (final InputStream in = funnel.getStream(); final OutputStream os = new FileOutputStream(file)) {
            StreamUtils.copy(in, os);
        }
    }

    /**
     * Verifies the digital signatures of the specified archived log file.
     *
     * @param logFile archived log file to verify
     *
     * @return <code>true</code> if the digital signatures are valid
     * @throws IOException       if there is any problem reading from the file
     * @throws SecurityException if the digital signatures cannot be verified
     */
    public static boolean verifySignature(File logFile) throws IOException, SecurityException {
        LoggingConfiguration config = LoggingManager.getInstance().getLoggingConfiguration();
        File unzipped;
        // Decompression follows the current compression setting, not the file's extension. The
        // setting must therefore match the one in force when the file was archived.
        if (config.getCompressionType() == LoggingConfiguration.CompressionType.ZIP) {
            unzipped = FileUtils2.unzipFile(logFile);
        } else {
            unzipped = FileUtils2.gunzipFile(logFile);
        }
        DataFunnel funnel = new DataFunnel(FileUtils2.readBytes(unzipped), null);
        Map<String, String> ns = new HashMap<String, String>();
        // Binds the ns1 prefix to the XML-DSig namespace so that the "/ns1:Signature" expression
        // resolves.
        ns.put("ns1", "http://www.w3.org/2000/09/xmldsig#");

        VerificationPolicy vPolicy = new VerificationPolicy();
        // Certificates are taken from those embedded in the signature itself.
        vPolicy.setCertificateSource(CertificateSource.EMBEDDED);
        vPolicy.setInternalUse(true);
        VerificationRequest vRequest = new VerificationRequest(vPolicy, new String[] { "/ns1:Signature" }, new Map[] { ns }, false, new XPath[] {}, false, false, false, funnel, new ProcessState());
        return SecurityChecker.getInstance().verify(vRequest);
    }
}
