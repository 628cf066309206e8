package com.ralreza.auth.tivoli;

public class TivoliGroup extends com.ralreza.server.security.access.GroupPolicy {
}
