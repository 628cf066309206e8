package com.ralreza.auth.custom;

public class CustomAuthGroup extends com.ralreza.server.security.access.GroupPolicy {
}
