package com.ralreza.server.security.pgp;

// SKELETON h-a05
public class KeyBundlePair {
}
