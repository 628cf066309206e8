package com.ralreza.server.security.hsm.nfast;

// SKELETON h-a05
public class NfastAliasFilter {
}
