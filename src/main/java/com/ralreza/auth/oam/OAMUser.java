package com.ralreza.auth.oam;

public class OAMUser extends com.ralreza.auth.AuthUser {
}
