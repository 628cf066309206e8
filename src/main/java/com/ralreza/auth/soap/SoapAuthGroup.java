package com.ralreza.auth.soap;

public class SoapAuthGroup extends com.ralreza.server.security.access.GroupPolicy {
}
