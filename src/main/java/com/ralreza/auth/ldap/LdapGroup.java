package com.ralreza.auth.ldap;

public class LdapGroup extends com.ralreza.server.security.access.GroupPolicy {
}
