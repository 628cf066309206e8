package com.ralreza.server.security.rest;

// SKELETON h-a05
public class RestIdentityProcessor {
}
