// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.km.nfkm;

import com.ncipher.nfast.NFException;

/**
 * A module of the security world. Its state is read from the hardware by {@link #update()}; with
 * no module present that fails and the module is never usable.
 */
public class Module {

    private final int number;
    private boolean usable;
    private Slot[] slots = new Slot[0];

    Module(final int number) {
        this.number = number;
    }

    public void update() throws NFException {
        throw new NFException("No hardware security module #" + number + " is present");
    }

    public boolean isUsable() {
        return usable;
    }

    public Slot[] getSlots() {
        return slots.clone();
    }

    /**
     * Like initialise, this only calls update, so both always throw and the callback is never
     * called.
     */
    public void erase(final CallBack callback) throws NFException {
        update();
    }

    public void initialise(final MInitialiseParams params, final CallBack callback) throws NFException {
        update();
    }
}
