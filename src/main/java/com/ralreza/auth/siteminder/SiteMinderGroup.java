package com.ralreza.auth.siteminder;

public class SiteMinderGroup extends com.ralreza.server.security.access.GroupPolicy {
}
