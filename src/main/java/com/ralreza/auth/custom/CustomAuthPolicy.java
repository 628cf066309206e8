package com.ralreza.auth.custom;

public class CustomAuthPolicy extends com.ralreza.auth.login.AbstractExternalLoginPolicy {
}
