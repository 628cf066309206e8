package com.ralreza.auth.rest;

public class SentryAuthPolicy extends com.ralreza.auth.login.AbstractExternalLoginPolicy {
}
