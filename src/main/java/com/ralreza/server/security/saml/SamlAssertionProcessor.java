package com.ralreza.server.security.saml;

// SKELETON h-a05
public class SamlAssertionProcessor {
}
