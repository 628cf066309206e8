// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.km.nfkm;

import com.ncipher.nfast.NFException;
import com.ncipher.nfast.connect.NFConnection;
import com.ncipher.nfast.marshall.M_Hash;

/**
 * The security world the modules belong to. Its data and modules are read from the hardware by
 * {@link #update()}; with no module present that fails.
 */
public class SecurityWorld {

    /** Data of a loaded security world. */
    public static class WorldData {
        /** Hash of the security officer key, the identity of the world. */
        public M_Hash hknso;
    }

    private final NFConnection connection;
    private final CallBack callback;
    private WorldData data;
    private Module[] modules = new Module[0];

    /**
     * Opens its own connection to the HSM server.
     */
    public SecurityWorld(final CallBack callback) throws NFException {
        this(new NFConnection(0), callback);
    }

    public SecurityWorld(final NFConnection connection, final CallBack callback) {
        this.connection = connection;
        this.callback = callback;
    }

    public void update() throws NFException {
        throw new NFException("No hardware security module is present: the security world cannot be loaded");
    }

    /**
     * Nothing in this stub ever sets data, so this always throws.
     */
    public WorldData getData() throws NFException {
        if (data == null) {
            throw new NFException("The security world is not loaded");
        }
        return data;
    }

    /**
     * @return the module with the number, or null when the world holds none
     */
    public Module getModule(final int number) throws NFException {
        // The modules array is never filled here, so this gives null for every number.
        return number >= 1 && number <= modules.length ? modules[number - 1] : null;
    }

    public Module[] getModules() throws NFException {
        return modules.clone();
    }

    public void initialise(final Module module, final SWInitialiseParams params, final MInitialiseParams moduleParams,
            final CallBack callback) throws NFException {
        module.update();
    }

    /**
     * This and the slot methods below only call update, so they always throw and never use the
     * callback.
     */
    public void changePP(final Slot slot, final CallBack callback) throws NFException {
        slot.update();
    }

    public void checkPP(final Slot slot, final CallBack callback) throws NFException {
        slot.update();
    }

    public void eraseCard(final Slot slot) throws NFException {
        slot.update();
    }

    public void replaceAdminCardSet(final Slot slot, final CallBack callback) throws NFException {
        slot.update();
    }
}
