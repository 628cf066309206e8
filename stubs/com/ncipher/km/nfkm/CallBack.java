// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.km.nfkm;

import com.ncipher.nfast.NFException;
import com.ncipher.nfast.marshall.M_Word;

/**
 * Questions the library asks the application while it works with cards and passphrases.
 */
public interface CallBack {

    /**
     * Asks for a card of the scope ("admin", "any" or "oper") for the action in the slot.
     *
     * @return the slot holding the card
     */
    Slot reqCardCallBack(String scope, String action, int number, Slot slot) throws NFException;

    /**
     * Asks for the passphrase of a card for the action ("create" or "load").
     */
    String reqPPCallBack(String action) throws NFException;

    /**
     * Asks for the name of a new card set.
     */
    String reqCardNameCallBack() throws NFException;

    /**
     * Tells that work on the card with the number of the card set starts.
     */
    void startCallBack(CardSet cardSet, M_Word number);

    /**
     * Reports an error.
     *
     * @return true to go on
     */
    boolean errorCallBack(String method, String call, String message);
}
