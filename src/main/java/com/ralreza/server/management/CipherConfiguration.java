package com.ralreza.server.management;

// SKELETON h-a02
public enum CipherConfiguration {
    FSG_V1, FSG_V2, FSX_V1, FSX_V2;
}
