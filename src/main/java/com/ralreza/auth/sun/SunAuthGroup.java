package com.ralreza.auth.sun;

public class SunAuthGroup extends com.ralreza.server.security.access.GroupPolicy {
}
