/*
 * Parses PEM text and returns the first recognised object: a PKCS#10 certificate request, an array
 * of X.509 certificates, a key pair or a private key. readObject opens a fresh line reader over
 * the stored bytes, scans for the first BEGIN marker and hands the shared reader to one helper.
 * That helper gathers the trimmed Base64 lines up to the matching END marker, decodes them and
 * builds the object. Each helper may record a numeric type in pemType for getPemType to report.
 * The helpers rely on the reader field that readObject sets and then closes, so they can only run
 * inside a readObject call.
 */
package com.ralreza.server.security;

import com.ralreza.util.Base64Codec;
import com.ralreza.util.HexCodec;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Reads in objects from the Privacy Enhanced Mail (PEM) format.
 */
public class PemReader
{
    /**
     * Markers are found with indexOf anywhere in a line, so text before the dashes on the same
     * line is tolerated.
     */
    private static final String BEGIN_PREFIX     = "-----BEGIN ";
    private static final String END_PREFIX       = "-----END ";
    public  static final String CSR_BEGIN        = BEGIN_PREFIX + "CERTIFICATE REQUEST";
    public  static final String CSR_END          = END_PREFIX + "CERTIFICATE REQUEST";
    public  static final String NEW_CSR_BEGIN    = BEGIN_PREFIX + "NEW " + "CERTIFICATE REQUEST";
    public  static final String NEW_CSR_END      = END_PREFIX + "NEW " + "CERTIFICATE REQUEST";
    /**
     * CERT_BEGIN is a prefix of CSR_BEGIN, so a request header also contains it.
     */
    private static final String CERT_BEGIN       = BEGIN_PREFIX + "CERTIFICATE";
    private static final String CERT_END         = END_PREFIX + "CERTIFICATE";
    private static final String X509_CERT_BEGIN  = BEGIN_PREFIX + "X509 CERTIFICATE";
    private static final String X509_CERT_END    = END_PREFIX + "X509 CERTIFICATE";
    private static final String PKCS7_BEGIN      = BEGIN_PREFIX + "PKCS7";
    private static final String PKCS7_END        = END_PREFIX + "PKCS7";
    private static final String RSA_KEY_BEGIN    = BEGIN_PREFIX + "RSA PRIVATE KEY";
    private static final String RSA_KEY_END      = END_PREFIX + "RSA PRIVATE KEY";
    private static final String DSA_KEY_BEGIN    = BEGIN_PREFIX + "DSA PRIVATE KEY";
    private static final String DSA_KEY_END      = END_PREFIX + "DSA PRIVATE KEY";
    private static final String EC_KEY_BEGIN     = BEGIN_PREFIX + "EC PRIVATE KEY";
    private static final String EC_KEY_END       = END_PREFIX + "EC PRIVATE KEY";
    /**
     * This does not match the RSA, DSA, EC or encrypted headers, because in each of those another
     * word sits between BEGIN and PRIVATE KEY.
     */
    private static final String PKCS8_KEY_BEGIN  = BEGIN_PREFIX + "PRIVATE KEY";
    private static final String PKCS8_KEY_END    = END_PREFIX + "PRIVATE KEY";
    private static final String ENCRYPTED_PKCS8_BEGIN = BEGIN_PREFIX + "ENCRYPTED PRIVATE KEY";
    private static final String ENCRYPTED_PKCS8_END   = END_PREFIX + "ENCRYPTED PRIVATE KEY";

    /**
     * Used to decrypt Proc-Type/DEK-Info encrypted blocks and also passed to PrivateKeyDecoder; it
     * is never null after construction.
     */
    private char[] password;

    /**
     * Only passed through to PrivateKeyDecoder; it is never null after construction.
     */
    private char[] privateKeyPassword;

    /**
     * This is the JCA provider name for CertificateFactory and Cipher; null means the default
     * provider lookup is used.
     */
    private final String provider;

    /**
     * Starts at -1 and is not reset by readObject, so a value from an earlier read persists.
     * Certificate and CSR reads then leave it unchanged, while key reads always overwrite it.
     */
    private int pemType;
    
    /**
     * Valid only during a single readObject call, which sets it and nulls it in its finally block.
     */
    private BufferedReader reader;
    
    private final byte[] data;
    
    
    /**
     * constructs a new PemReader that will read in the given data
     * @param data the data to be parsed
     */
    public PemReader(byte[] data) {
        this(data, null, null);
    }
    
    
    /**
     * constructs a new PemReader that will read in the given data
     *
     * @param data the data to be parsed
     * @param keyPass the password to open private key files, may be null
     * @param privateKeyPass the secondary password to open private key files, may be null
     */
    public PemReader(byte[] data, char[] keyPass, char[] privateKeyPass) {
        this(data, keyPass, privateKeyPass, null);
    }
    
        
    /**
     * constructs a new PemReader that will read in the given data
     *
     * @param data the data to be parsed
     * @param keyPass the password to open private key files, may be null
     * @param privateKeyPass the secondary password to open private key files, may be null
     * @param provider the provider to use for the certificate and potentially the private key
     */
    public PemReader(byte[] data, char[] keyPass, char[] privateKeyPass, String provider) {
        
        this.data = data;
        
        // Null passwords become empty arrays so later code can use their length without null
        // checks; a supplied array is stored as given, not copied.
        if (keyPass == null) {
            this.password = new char[0];
        }
        else {
            this.password = keyPass;
        }
        
        if (privateKeyPass == null) {
            this.privateKeyPassword = new char[0];
        }
        else {
            this.privateKeyPassword = privateKeyPass;
        }
        
        this.provider = provider;
        this.pemType = -1;
    }

    
    /**
     * returns the first object (certificates, CSR, KeyPair or PrivateKey)
     * found in the encoded data.
     *
     * @return the first object in the data, or null if none is found
     */
    public Object readObject()
        throws IOException
    {
        Object result = null;
        
        // Each call restarts from the first byte of data, so repeated calls return the same first
        // object.
        ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
        reader = new BufferedReader(new InputStreamReader(dataStream));
        
        try {
            String line = null;
            
            // Lines before the first recognised BEGIN marker and any unknown PEM blocks are
            // skipped. Only the first matching block is read, and anything after it is ignored.
            while ((line = reader.readLine()) != null) {
                // The CSR test must come before the CERT_BEGIN test; otherwise a request header
                // would also match that test and be parsed as certificates.
                if (line.indexOf(CSR_BEGIN) != -1) {
                    return readCsr(CSR_END);
                }
                else if (line.indexOf(NEW_CSR_BEGIN) != -1) {
                    return readCsr(NEW_CSR_END);
                }
                else if (line.indexOf(CERT_BEGIN) != -1) {
                    return readCertificates(CERT_END);
                }
                else if (line.indexOf(X509_CERT_BEGIN) != -1) {
                    return readCertificates(X509_CERT_END);
                }
                else if (line.indexOf(PKCS7_BEGIN) != -1) {
                    // A PKCS7 block is typed 2 in advance, so readCertificates does not derive the
                    // type from the certificate count.
                    pemType = 2;
                    return readCertificates(PKCS7_END);
                }
                else if (line.indexOf(RSA_KEY_BEGIN) != -1) {
                    return readKeyPair(RSA_KEY_END);
                }
                else if (line.indexOf(DSA_KEY_BEGIN) != -1) {
                    return readKeyPair(DSA_KEY_END);
                }
                else if (line.indexOf(EC_KEY_BEGIN) != -1) {
                    return readKeyPair(EC_KEY_END);
                }
                else if (line.indexOf(PKCS8_KEY_BEGIN) != -1) {
                    return readPrivateKey(PKCS8_KEY_END);
                }
                else if (line.indexOf(ENCRYPTED_PKCS8_BEGIN) != -1) {
                    return readPrivateKey(ENCRYPTED_PKCS8_END);
                }
            }
        }
        catch (IOException e) {
            // IOExceptions from the helpers pass through unchanged. Any other exception, such as
            // the JCA exceptions readKeyPair declares, is wrapped in an IOException that keeps its
            // message and cause.
            throw e;
        }
        catch (Exception e) {
            IOException error = new IOException(e.getMessage());
            error.initCause(e);
            throw error;
        }
        finally {
            try {
                // Closing only affects an in-memory stream; the field is then cleared so no helper
                // can use a stale reader.
                reader.close();
            }
            catch (IOException e) {
                // Do Nothing
            }
            reader = null;
        }
        
        // Reached only when no BEGIN marker was found, so the result is null.
        return result;
    }

    /**
     * Collects trimmed lines up to endMarker, Base64-decodes them and builds a PKCS#10 request. A
     * missing end marker, a failed decode or any parse error is reported as an IOException.
     */
    private JcaPKCS10CertificationRequest readCsr(final String endMarker)
            throws IOException {
        JcaPKCS10CertificationRequest cert = null;

        String line = null;
        StringBuilder data = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            if (line.indexOf(endMarker) != -1) {
                break;
            }
            data.append(line.trim());
        }

        // line is null only when input ran out before endMarker appeared.
        if (line == null) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                    "PEM_NOT_FOUND", new String[]{endMarker}));
        }

        byte[] decoded = Base64Codec.decode(data.toString());
        // A null decoding result is treated as malformed Base64.
        if (decoded == null) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                    "PEM_BASE64_DECODE_FAILED"));
        }

        try {
            cert = new JcaPKCS10CertificationRequest(decoded);
            if (pemType == -1) {
                // set to CSR only if a certificate operation has not explicitly
                // set a type
                pemType = 5;
            }
        } catch (Exception e) {
            // Only the parse exception's toString text goes into the message; the exception is not
            // attached as cause.
            throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                    "PEM_PROBLEM_PARSING_CSR", new String[]{e.toString()}));
        }

        return cert;
    }
    

    /**
     * Returns the type of the PEM data that was read.
     *
     * @return the type of the data read, or -1 if none was determined
     */
    public int getPemType() {
        return this.pemType;
    }


    /*
     * read PKCS#7 and individual certificates
     */
    private Certificate[] readCertificates(final String endMarker)
            throws IOException {
        Certificate[] certs = null;
        
        String line = null;
        StringBuilder data = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            if (line.indexOf(endMarker) != -1) {
                break;
            }
            data.append(line.trim());
        }
        
        // The end-marker and decoding checks are the same as in readCsr.
        if (line == null) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString(
                "PEM_NOT_FOUND", new String[]{endMarker}));
        }
        
        byte[] decoded = Base64Codec.decode(data.toString());
        if (decoded == null) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("PEM_BASE64_DECODE_FAILED"));
        }
        
        ByteArrayInputStream byteStream = new ByteArrayInputStream(decoded);
        CertificateFactory factory = null;
        try {
            if (provider == null) {
               factory = CertificateFactory.getInstance("X.509");
            }
            else {
              factory = CertificateFactory.getInstance("X.509", provider);
            }
            // generateCertificates returns every certificate in the decoded bytes, so a PKCS#7
            // structure can yield several entries.
            Collection cc = factory.generateCertificates(byteStream);
            // For example, a PKCS7 block holding three certificates keeps the type 2 already set,
            // while a CERTIFICATE block holding one certificate gives 0.
            if (pemType == -1) {
                // set certificate type where type not explicitly set:
                // 2 for a chain, 0 for a single certificate
                pemType = (
                    cc.size() > 1) ?
                    2 :
                    0;
            }
            certs = (Certificate[]) cc.toArray(new Certificate[cc.size()]);
        }
        catch (Exception ce) {
            String msg = ResourceBundleWrapper.LOGGING.getString(
                "PEM_PROBLEM_PARSING_CERT", new String[]{ce.toString()});
            throw new IOException(msg);
        }

        return certs;
    }
    
    /*
     * derive the key for a PEM encrypted private key from the password and salt
     */
    private SecretKey deriveKey(String algName, int keySize, byte[] salt)
            throws IOException {
        // keySize is the cipher key length in bytes: 24 for DESede and 8 for DES.
        byte[] keyBytes = new byte[keySize];
        int done = 0;
        
        if (password == null) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("PEM_PASSWORD_REQUIRED"));
        }

        char[] password = this.password;
        
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (Exception e) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("PEM_CANNOT_CREATE_DIGEST", new String[]{e.toString()}));
        }
        
        // Each round appends up to 16 bytes of an MD5 digest computed over the previous digest
        // (absent in the first round), the password and the salt. For keySize 24, round one copies
        // all 16 bytes of D1, bringing done to 16. Round two copies the first 8 bytes of D2 =
        // MD5(D1 + password + salt), bringing done to 24 and ending the loop. For keySize 8, one
        // round suffices.
        while (done < keyBytes.length) {
            
            // hash the password and salt, chained after the previous digest
            for (int i = 0; i != password.length; i++) {
                // Each char is narrowed to its low 8 bits, so characters above that range lose
                // their high byte.
                digest.update((byte) password[i]);
            }
            digest.update(salt);
            
            byte[] dig = digest.digest();
            
            int size = keyBytes.length - done;
            
            if (size > dig.length) {
                size = dig.length;
            }
            
            System.arraycopy(dig, 0, keyBytes, done, size);
            done += size;
            
            // Resetting and then feeding in this digest seeds the next round, which is what chains
            // the rounds together.
            digest.reset();
            digest.update(dig);
        }
        
        return new SecretKeySpec(keyBytes, algName);
    }

    /**
     * Reads a traditional PEM private key block, decrypting it first when Proc-Type marks it
     * encrypted. It then has PrivateKeyDecoder build the key pair, and the decoder's key type
     * replaces pemType.
     */
    private KeyPair readKeyPair(final String endMarker)
            throws IOException, NoSuchAlgorithmException, InvalidKeyException,
                   IllegalBlockSizeException, NoSuchPaddingException,
                   NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyPair keyPair = null;

        boolean encrypted = false;
        String dataString = null;
        String line = null;
        StringBuilder data = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            // Both header lines are consumed here so they stay out of the Base64 body.
            if (line.startsWith("Proc-Type: 4,ENCRYPTED")) {
                encrypted = true;
                continue;
            }

            if (line.startsWith("DEK-Info:")) {
                // Expects a value of the form algorithm,hex IV after the label and one space.
                dataString = line.substring("DEK-Info: ".length());
                continue;
            }

            if (line.indexOf(endMarker) != -1) {
                break;
            }
            data.append(line.trim());
        }

        byte[] decoded = Base64Codec.decode(data.toString());
        if (decoded == null) {
            throw new IOException(ResourceBundleWrapper.LOGGING
                    .getString("PEM_BASE64_DECODE_FAILED"));
        }

        if (encrypted) {
            // The first token names the cipher and the second holds the hex IV.
            StringTokenizer tokenizer = new StringTokenizer(dataString, ",");
            String dekAlgName = tokenizer.nextToken();
            String algName = null;
            int keySize = 0;
            String transformation = null;

            // Only DES-EDE3-CBC and DES-CBC are mapped; any other name leaves algName null and is
            // rejected below.
            if ("DES-EDE3-CBC".equals(dekAlgName)) {
                algName = "DESede";
                keySize = 24;
                transformation = "DESede/CBC/PKCS5Padding";
            }
            else if ("DES-CBC".equals(dekAlgName)) {
                algName = "DES";
                keySize = 8;
                transformation = "DES/CBC/PKCS5Padding";
            }

            if (algName == null) {
                throw new IOException(ResourceBundleWrapper.LOGGING
                        .getString("PEM_UNKNOWN_PRIVATE_KEY_ENCRYPTION_ALG"));
            }

            // The IV bytes also serve as the salt for key derivation.
            byte[] iv = HexCodec.decode(tokenizer.nextToken());
            SecretKey key = deriveKey(algName, keySize, iv);

            Cipher cipher = null;
            if (provider == null) {
                cipher = Cipher.getInstance(transformation);
            }
            else {
                cipher = Cipher
                        .getInstance(transformation, provider);
            }
            // Decrypts in CBC mode with the derived key and the same IV, and doFinal strips the
            // PKCS5 padding.
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new IvParameterSpec(iv));

            try {
                decoded = cipher.doFinal(decoded);
            }
            catch (BadPaddingException e) {
                String msg = ResourceBundleWrapper.LOGGING
                        .getString("PEM_INVALID_PRIVATE_KEY_FORMAT_PASSWORD");
                throw new IOException(msg);
            }
        }

        // Both passwords are passed on whether or not PEM-level decryption already ran.
        PrivateKeyDecoder decoder = new PrivateKeyDecoder(decoded, this.password, this.privateKeyPassword, provider);
        Object o = decoder.decode();

        // Any result that is not a KeyPair, null included, is rejected.
        if (o instanceof KeyPair) {
            keyPair = (KeyPair) o;
        } else {
            String msg = ResourceBundleWrapper.LOGGING
                    .getString("PEM_INVALID_PRIVATE_KEY_FORMAT");
            throw new IOException(msg);
        }

        // Unlike certificate and CSR reads, key reads always overwrite pemType.
        this.pemType = decoder.getKeyType();

        return keyPair;
    }


    /*
     * read a PEM encoded PKCS#8 private key, plain or encrypted
     */
    private PrivateKey readPrivateKey(final String endMarker)
            throws IOException {
        // Handles plain and encrypted PKCS#8 blocks the same way: no headers are parsed and
        // nothing is decrypted here. The decoded bytes and both passwords go straight to
        // PrivateKeyDecoder.
        PrivateKey retval = null;

        String line = null;
        StringBuilder data = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            if (line.indexOf(endMarker) != -1) {
                break;
            }
            data.append(line.trim());
        }

        byte[] decoded = Base64Codec.decode(data.toString());
        if (decoded == null) {
            throw new IOException(ResourceBundleWrapper.LOGGING
                    .getString("PEM_BASE64_DECODE_FAILED"));
        }

        PrivateKeyDecoder decoder = new PrivateKeyDecoder(decoded, this.password, this.privateKeyPassword, provider);
        Object o = decoder.decode();

        // A null or KeyPair result is rejected as an invalid format.
        if (o instanceof PrivateKey) {
            retval = (PrivateKey) o;
        } else {
            String msg = ResourceBundleWrapper.LOGGING
                    .getString("PEM_INVALID_PRIVATE_KEY_FORMAT");
            throw new IOException(msg);
        }

        this.pemType = decoder.getKeyType();

        return retval;
    }
}
