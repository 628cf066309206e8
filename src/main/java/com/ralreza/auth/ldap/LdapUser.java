package com.ralreza.auth.ldap;

public class LdapUser extends com.ralreza.auth.AuthUser {
}
