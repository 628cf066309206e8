package com.ralreza.auth.tivoli;

public class TivoliUser extends com.ralreza.auth.AuthUser {
}
