package com.ralreza.license;

import java.io.InputStream;

/**
 * Reads a licence document.
 */
public interface LicenseReader
{
    /**
     * Reads a licence document into a {@link License}.
     *
     * @param is
     *            the licence document.
     * @return the licence.
     * @throws LicenseException
     *             if the document is no valid licence.
     */
    License parseLicense(InputStream is) throws LicenseException;
}
