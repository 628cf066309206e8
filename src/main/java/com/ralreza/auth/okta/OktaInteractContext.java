/*
 * Immutable value holder: the four strings are set once in the constructor and only read through
 * getters. One object therefore carries the verifier, challenge, state and handle of a single
 * interaction from the interact request to the later code exchange.
 */
package com.ralreza.auth.okta;

/**
 * The state of a started Okta interaction: the PKCE code verifier and challenge, the state sent
 * with the request, and the interaction handle Okta returned.
 */
public final class OktaInteractContext {

    /**
     * There are no setters, so a new context is needed for each interaction.
     */
    private final String codeVerifier;
    private final String codeChallenge;
    private final String state;
    /**
     * Unlike the other three values, which exist before the request, this one comes back from
     * Okta.
     */
    private final String interactionHandle;

    /**
     * Constructor.
     *
     * @param codeVerifier      The PKCE code verifier, sent later with the interaction code
     * @param codeChallenge     The PKCE code challenge derived from the verifier
     * @param state             The state sent with the interact request
     * @param interactionHandle The handle of the interaction
     */
    public OktaInteractContext(String codeVerifier, String codeChallenge, String state, String interactionHandle) {
        this.codeVerifier = codeVerifier;
        this.codeChallenge = codeChallenge;
        this.state = state;
        this.interactionHandle = interactionHandle;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getCodeChallenge() {
        return codeChallenge;
    }

    public String getState() {
        return state;
    }

    public String getInteractionHandle() {
        return interactionHandle;
    }
}
