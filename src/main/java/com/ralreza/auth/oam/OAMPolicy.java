package com.ralreza.auth.oam;

public class OAMPolicy extends com.ralreza.auth.login.AbstractExternalLoginPolicy {
}
