package com.ralreza.auth.soap;

public class SoapAuthUser extends com.ralreza.auth.AuthUser {
}
