// Stand-in for the Cryptix message classes (not served): a message holding a key (a transferable public or secret key).
package cryptix.message;

import cryptix.pki.KeyBundle;

/**
 * A key read from a stream.
 */
public class KeyBundleMessage extends Message {

    private final KeyBundle bundle;

    public KeyBundleMessage(final KeyBundle bundle) {
        this.bundle = bundle;
    }

    public KeyBundle getKeyBundle() {
        return bundle;
    }
}
