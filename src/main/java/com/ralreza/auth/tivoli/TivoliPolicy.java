package com.ralreza.auth.tivoli;

public class TivoliPolicy extends com.ralreza.auth.login.AbstractExternalLoginPolicy {
}
