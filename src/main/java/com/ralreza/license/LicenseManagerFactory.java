/*
 * Lazily creates one LicenseManagerImpl and returns it on every call; synchronizing on the class
 * stops two threads from each making one.
 */
package com.ralreza.license;

/**
 * Hands out the one license manager of the server, made on first use.
 */
public final class LicenseManagerFactory
{
    private static LicenseManager instance;

    private LicenseManagerFactory()
    {
    }

    public static synchronized LicenseManager getLicenseManagerInstance()
    {
        if (instance == null)
        {
            instance = new LicenseManagerImpl();
        }
        return instance;
    }
}
