package com.ralreza.server.security.oauth;

// SKELETON h-a05
public enum OAuthProvider {
    FACEBOOK, LINKEDIN, MICROSOFT, OTHER, PING, PING2, SALESFORCE;
}
