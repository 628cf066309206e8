package com.ralreza.server.database;

// SKELETON h-a02
public class TableNames {
}
