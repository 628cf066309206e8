package com.ralreza.server.fips;

// SKELETON h-a02
public class FipsPolicy extends com.ralreza.server.AbstractManagedObject {
}
