package com.ralreza.server.database;

// SKELETON h-a02
public class RedisPolicy extends com.ralreza.server.AbstractManagedObject {
}
