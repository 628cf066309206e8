package com.ralreza.auth.rsa;

public class RsaGroup extends com.ralreza.server.security.access.GroupPolicy {
}
