package com.ralreza.auth.kerberos;

public class KerberosGroup extends com.ralreza.server.security.access.GroupPolicy {
}
