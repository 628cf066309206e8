package com.ralreza.auth.rsa;

public class RsaPolicy extends com.ralreza.auth.login.AbstractExternalLoginPolicy {
}
