/*
 * Three export formats; values() returns them in declared order.
 */
package com.ralreza.web.tapestry.data;

/**
 * The formats in which the global variables can be exported.
 */
public enum ExportType {
    FSG,
    PROPERTIES,
    YAML
}
