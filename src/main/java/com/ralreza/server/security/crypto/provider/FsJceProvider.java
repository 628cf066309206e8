package com.ralreza.server.security.crypto.provider;

// SKELETON h-a05
public class FsJceProvider {
}
