// Stand-in for the netty-icap codec (not served): the ICAP request methods.
package ch.mimo.netty.handler.codec.icap;

/**
 * ICAP methods.
 */
public enum IcapMethod {
    /** Asks for the server's options. */
    OPTIONS,
    /** Request modification. */
    REQMOD,
    /** Response modification. */
    RESPMOD
}
