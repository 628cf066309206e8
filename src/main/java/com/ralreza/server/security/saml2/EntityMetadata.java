package com.ralreza.server.security.saml2;

// SKELETON h-a05
public class EntityMetadata {
}
