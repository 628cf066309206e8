/*
 * The four kinds of licence; LicenseLease treats DR as a disaster-recovery lease.
 */
package com.ralreza.license;

/**
 * What a license is for; the license file names it in lower case.
 */
public enum LicenseType
{
    PRODUCTION,
    DEVEL,
    UAT,
    DR
}
