package com.ralreza.auth.soap;

public class SoapAuthPolicy extends com.ralreza.auth.login.AbstractExternalLoginPolicy {
}
