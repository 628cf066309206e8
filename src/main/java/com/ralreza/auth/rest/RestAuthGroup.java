package com.ralreza.auth.rest;

public class RestAuthGroup extends com.ralreza.server.security.access.GroupPolicy {
}
