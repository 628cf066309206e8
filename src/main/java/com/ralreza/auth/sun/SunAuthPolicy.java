package com.ralreza.auth.sun;

public class SunAuthPolicy extends com.ralreza.auth.login.AbstractExternalLoginPolicy {
}
