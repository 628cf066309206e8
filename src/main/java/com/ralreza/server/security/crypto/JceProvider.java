/*
 * Maps each known provider to the exact string it is registered under, so code can find providers
 * without spelling their names by hand. The constant names often differ from the registered names;
 * for example, BOUNCYCASTLE is registered as "BC".
 */
package com.ralreza.server.security.crypto;

/**
 * The JCE providers the server knows, by the name they are registered under.
 */
public enum JceProvider {
    BOUNCYCASTLE("BC"),
    CRYPTIX("CryptixCrypto"),
    CRYPTIX_OPENPGP("CryptixOpenPGP"),
    IBM_JCE("IBMJCE"),
    NCIPHER("nCipherKM"),
    NCIPHER_RSAPRIVATEENCRYPT("nCipherRSAPrivateEncrypt"),
    SUN("SUN"),
    SUN_EC("SunEC"),
    SUN_JCE("SunJCE"),
    SUN_JSSE("SunJSSE"),
    SUN_MSCAPI("SunMSCAPI"),
    SUN_RSA_SIGN("SunRsaSign");

    /**
     * Fixed per constant. It must match the registered name letter for letter, because Security
     * looks providers up by exact name.
     */
    private final String providerName;

    JceProvider(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Returns the name the provider is registered under in {@link java.security.Security}.
     */
    public String getProviderName() {
        return providerName;
    }
}
