package com.ralreza.auth.siteminder;

public class SiteMinderException extends Exception {
}
