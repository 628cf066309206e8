/*
 * Generates a fresh RSA key pair, wraps it in a self-signed certificate, and writes it as the only
 * entry through PKIKeyStoreUtils.storeTrustedEntries. Each run yields a different key, serial and
 * certificate.
 */
package com.ralreza.server.security.pki;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Writes the default SSL key store that {@link PKIManager} loads for the admin listeners: one
 * self-signed RSA key pair under the web admin alias, stored with PKIManager's own passwords.
 * The build runs it to lay out a base directory.
 */
public final class SslKeyStoreMaker
{
    private SslKeyStoreMaker()
    {
    }

    /**
     * @param args the key store file to write
     */
    public static void main(String[] args) throws Exception
    {
        // Only args[0] is read. The parent directories are created first so that the store can be
        // written into a base directory that does not exist yet.
        File file = new File(args[0]);
        file.getParentFile().mkdirs();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        FSTrustedKeyPair pair = new FSTrustedKeyPair();
        // The same alias serves as both reference name and display name, which is the name
        // PKIManager looks the entry up by.
        pair.setReferenceName(PKIManager.WEB_ADMIN_ALIAS);
        pair.setDisplayName(PKIManager.WEB_ADMIN_ALIAS);
        pair.setPrivateKey(keyPair.getPrivate());
        pair.setPublicKey(keyPair.getPublic());

        Date begin = new Date();
        // The certificate is valid from now for 3650 days. The same start instant in milliseconds
        // doubles as the serial number, so runs at different times get different serials.
        Date end = new Date(begin.getTime() + TimeUnit.DAYS.toMillis(3650L));
        X500Principal subject = new X500Principal("CN=localhost");
        // Subject and issuer are the same name, and the certificate is signed with the new private
        // key, which makes it self-signed. The converter turns the Bouncy Castle holder into a JCA
        // X509Certificate.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(begin.getTime()), begin, end, subject,
                keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        pair.setCertificateChain(new Certificate[] { cert });

        // The store type is fixed to JKS, and both passwords come from PKIManager, so the server
        // opens the file with the same constants it was written with.
        PKIKeyStoreUtils.storeTrustedEntries(null, file.getPath(), "JKS", PKIManager.SECURITY_PASSWORD,
            PKIManager.KEYSTORE_PASSWORD, Collections.<FSTrusted>singletonList(pair));
    }
}
