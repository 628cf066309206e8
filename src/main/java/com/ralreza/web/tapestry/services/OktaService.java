package com.ralreza.web.tapestry.services;

import com.ralreza.auth.okta.OktaInteractContext;
import com.ralreza.auth.okta.OktaPolicy;
import com.ralreza.auth.okta.OktaUser;
import com.ralreza.server.process.ProcessException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.tapestry5.json.JSONObject;

/**
 * Signs users of the web admin in through an Okta authorization server (interaction code flow
 * with PKCE).
 */
public interface OktaService {

    /**
     * The scopes asked for: the user info that signs the user in needs "name" (profile) and
     * "email".
     */
    List<String> SCOPES = Collections.unmodifiableList(Arrays.asList("openid", "profile", "email"));

    /**
     * @return The settings of the sign-in widget for the given policy and interaction.
     */
    JSONObject getWidgetConfig(OktaPolicy policy, OktaInteractContext interactContext, String redirectUri)
            throws ProcessException;

    /**
     * Starts an interaction with the authorization server.
     */
    OktaInteractContext interact(OktaPolicy policy, String redirectUri) throws ProcessException;

    /**
     * Exchanges the interaction code for tokens and signs the user in.
     */
    OktaUser logUser(String interactionCode, String codeVerifier, OktaPolicy policy) throws ProcessException;

    /**
     * @return The token response for the interaction code.
     */
    JSONObject exchangeCodeForToken(String interactionCode, String codeVerifier, OktaPolicy policy)
            throws ProcessException;

    /**
     * @return The attributes of the user the tokens belong to.
     */
    JSONObject getUserAttributes(JSONObject tokenJson, OktaPolicy policy) throws ProcessException;
}
