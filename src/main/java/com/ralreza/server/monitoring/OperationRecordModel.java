/*
 * Adds a name, of an operation or a virtual directory, to the invocation figures of
 * AbstractRecordModel.
 */
package com.ralreza.server.monitoring;

/**
 * The invocations of one operation or virtual directory.
 */
public class OperationRecordModel extends AbstractRecordModel {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
