package com.ralreza.auth.okta;

public class OktaUser extends com.ralreza.auth.AuthUser {
}
