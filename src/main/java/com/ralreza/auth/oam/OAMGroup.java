package com.ralreza.auth.oam;

public class OAMGroup extends com.ralreza.server.security.access.GroupPolicy {
}
