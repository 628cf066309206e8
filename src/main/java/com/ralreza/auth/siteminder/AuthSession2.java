package com.ralreza.auth.siteminder;

public class AuthSession2 extends com.ralreza.auth.AuthUser {
}
