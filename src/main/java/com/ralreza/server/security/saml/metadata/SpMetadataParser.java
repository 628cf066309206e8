package com.ralreza.server.security.saml.metadata;

// SKELETON h-a05
public class SpMetadataParser {
}
