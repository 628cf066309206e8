package com.ralreza.license;

// SKELETON h-a02
public class LicenseLease {
}
