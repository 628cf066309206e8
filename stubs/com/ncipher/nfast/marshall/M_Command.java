// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

/**
 * A command sent to the module.
 */
public class M_Command {
    public long cmd;
    public long flags;
    public Object args;

    public M_Command() {
    }

    public M_Command(final long cmd, final long flags, final Object args) {
        this.cmd = cmd;
        this.flags = flags;
        this.args = args;
    }
}
