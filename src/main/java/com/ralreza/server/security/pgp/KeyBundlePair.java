/*
 * Mutable holder for the public and private OpenPGP bundles of one key, filled through the
 * constructor, through the setters, or one bundle at a time by setKeyBundle.
 */
package com.ralreza.server.security.pgp;

import cryptix.openpgp.PGPKeyBundle;

/**
 * The public and the private key bundle of one OpenPGP key. A public key alone has no private
 * bundle.
 */
public class KeyBundlePair {

    private PGPKeyBundle _publicBundle;

    private PGPKeyBundle _privateBundle;

    /**
     * Starts empty; PgpKeyImporter.parseKey fills it through the setters.
     */
    public KeyBundlePair() {
    }

    public KeyBundlePair(final PGPKeyBundle publicBundle, final PGPKeyBundle privateBundle) {
        _publicBundle = publicBundle;
        _privateBundle = privateBundle;
    }

    public PGPKeyBundle getPublicBundle() {
        return _publicBundle;
    }

    public void setPublicBundle(final PGPKeyBundle publicBundle) {
        _publicBundle = publicBundle;
    }

    public PGPKeyBundle getPrivateBundle() {
        return _privateBundle;
    }

    public void setPrivateBundle(final PGPKeyBundle privateBundle) {
        _privateBundle = privateBundle;
    }

    /**
     * Sets the one bundle of an imported key: a bundle that holds a private key is the private
     * bundle, any other the public bundle.
     */
    public void setKeyBundle(final PGPKeyBundle bundle) {
        // The bundle's own content decides the side. Calling this once with each half of a key
        // pair fills both, and a second bundle of the same kind replaces the first.
        if (bundle.containsPrivateKey()) {
            _privateBundle = bundle;
        } else {
            _publicBundle = bundle;
        }
    }
}
