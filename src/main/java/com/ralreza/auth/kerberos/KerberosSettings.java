package com.ralreza.auth.kerberos;

public class KerberosSettings extends com.ralreza.server.AbstractManagedObject {
}
