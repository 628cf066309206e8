package com.ralreza.auth.rest;

public class RestAuthPolicy extends com.ralreza.auth.login.AbstractExternalLoginPolicy {
}
