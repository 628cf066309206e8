/*
 * Gives the crypto setup a single static call to make once its providers are installed, so the XML
 * security library starts up against them. The private constructor blocks instances.
 */
package com.ralreza.server.security.crypto;

/**
 * Brings the libraries that read the cryptographic configuration up to date once the
 * CryptoManager has installed its providers.
 */
final class ConfigReloader
{
    private ConfigReloader()
    {
    }

    /**
     * Initializes the XML security library, which looks its algorithms up in the installed
     * providers; a later call finds it initialized and changes nothing.
     */
    static void reload()
    {
        org.apache.xml.security.Init.init();
    }
}
