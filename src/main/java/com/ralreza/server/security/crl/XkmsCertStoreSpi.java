package com.ralreza.server.security.crl;

// SKELETON h-a05
public class XkmsCertStoreSpi {
}
