// Stand-in for the RSA SecurID authentication agent API (not served): no Authentication Manager is reachable, no login succeeds.
package com.rsa.authagent.authapi;

/**
 * The PIN rules of a session, as sent by the Authentication Manager.
 */
public class PinData {

    private final int minPinLength;
    private final int maxPinLength;
    private final boolean alphanumeric;
    private final int userSelectable;
    private final String systemPin;

    PinData(final int minPinLength, final int maxPinLength, final boolean alphanumeric, final int userSelectable,
            final String systemPin) {
        this.minPinLength = minPinLength;
        this.maxPinLength = maxPinLength;
        this.alphanumeric = alphanumeric;
        this.userSelectable = userSelectable;
        this.systemPin = systemPin;
    }

    public int getMinPinLength() {
        return minPinLength;
    }

    public int getMaxPinLength() {
        return maxPinLength;
    }

    public boolean isAlphanumeric() {
        return alphanumeric;
    }

    /**
     * @return whether the user may or must choose the PIN, or the server chooses it
     */
    public int getUserSelectable() {
        return userSelectable;
    }

    /**
     * @return the PIN the server chose
     */
    public String getSystemPin() {
        return systemPin;
    }
}
