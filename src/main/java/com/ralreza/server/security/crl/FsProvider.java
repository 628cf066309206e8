/*
 * A provider with a fixed name, version and description that registers no services of its own.
 */
package com.ralreza.server.security.crl;

import java.security.Provider;

/**
 * The provider that the server's own CRL stores (distribution point and XKMS) report as theirs.
 */
public final class FsProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public FsProvider() {
        super("FsProvider", "1.0", "CRL stores of the server");
    }
}
