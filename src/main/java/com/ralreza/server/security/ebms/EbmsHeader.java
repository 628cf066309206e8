package com.ralreza.server.security.ebms;

// SKELETON h-a05
public class EbmsHeader {
}
