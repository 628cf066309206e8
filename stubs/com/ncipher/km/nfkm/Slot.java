// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.km.nfkm;

import com.ncipher.nfast.NFException;
import com.ncipher.nfast.marshall.M_Word;

/**
 * A card reader slot of a module. Its state is read from the module by {@link #update()}; with no
 * module present that fails.
 */
public class Slot {

    /** NFKM_SlotState value; empty until read from the module. */
    private long state = 2L;
    private M_Word ic = new M_Word(0L);

    Slot() {
    }

    public void update() throws NFException {
        throw new NFException("No hardware security module is present: slot state cannot be read");
    }

    public long getSlotState() throws NFException {
        return state;
    }

    /**
     * @return the insertion count of the card in the slot; 0 when no card was seen
     */
    public M_Word getIC() throws NFException {
        // The ic field is never changed in this stub, so this always gives 0.
        return ic;
    }
}
