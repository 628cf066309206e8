package com.ralreza.server.security.oauth;

// SKELETON h-a05
public enum JwtType {
    ACCESS_TOKEN, AUTHORIZATION, BAD_ACCESS_TOKEN, OPENID;
}
