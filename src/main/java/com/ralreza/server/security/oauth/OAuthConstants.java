package com.ralreza.server.security.oauth;

// SKELETON h-a05
public class OAuthConstants {
}
