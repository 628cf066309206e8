package com.ralreza.server.security.hsm.nfast;

import com.ncipher.km.nfkm.CallBack;

/**
 * Answers the HSM's requests during security world and card operations (which card to insert in
 * which slot, the passphrases) for the operations of {@link SecurityWorldManager}.
 */
public interface HsmCallback extends CallBack {
}
