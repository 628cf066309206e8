/*
 * Two constants name the licensing models, and the enum holds no other state or behaviour.
 */
package com.ralreza.license;

/**
 * How the server gets its license: a permanent license file, or a floating lease from a license
 * server.
 */
public enum LicensingModel
{
    PERMANENT,
    FLOATING
}
