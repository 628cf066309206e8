package com.ralreza.server.security.pki;

// SKELETON h-a05
public class KeyPairStoreEntry {
}
