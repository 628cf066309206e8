/*
 * Declares the CLI resource bundle typed by CliResourceKey, adding nothing to its base class.
 */
package com.ralreza.server.cli.resources;

import com.ralreza.util.resources.BaseFsPrimaryResourceBundle;

public class CliRB extends BaseFsPrimaryResourceBundle<CliResourceKey>
{
}
