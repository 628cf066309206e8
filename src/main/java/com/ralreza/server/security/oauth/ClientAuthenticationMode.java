package com.ralreza.server.security.oauth;

// SKELETON h-a05
public enum ClientAuthenticationMode {
    ACL, DATABASE, SPECIFIED;
}
