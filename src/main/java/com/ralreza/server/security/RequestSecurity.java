package com.ralreza.server.security;

// SKELETON h-a05
public class RequestSecurity {
}
