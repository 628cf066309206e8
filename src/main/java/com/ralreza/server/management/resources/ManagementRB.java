package com.ralreza.server.management.resources;

import com.ralreza.util.resources.BaseFsPrimaryResourceBundle;

/**
 * Resource bundle for the com.ralreza.server.management package.
 */
public class ManagementRB extends BaseFsPrimaryResourceBundle<ManagementResourceKey> {
}
