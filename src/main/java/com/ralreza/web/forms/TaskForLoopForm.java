/*
 * Carries the fields a web form edits for a loop task, on top of TaskForm's common fields: the
 * attribute holding the items, the attribute each item is placed in, the process to run with its
 * type, an asynchronous switch and the attribute that receives the result. Accessors only read or
 * write their fields, with no defaults beyond Java's null and false.
 */
package com.ralreza.web.forms;

public class TaskForLoopForm
        extends TaskForm {

    private String _itemsAttribute;
    private String _itemAttribute;
    private String _process;
    private String _processType;
    private boolean _asynchronous;
    private String _resultAttribute;

    public String getItemsAttribute() {
        return _itemsAttribute;
    }

    public void setItemsAttribute(String itemsAttribute) {
        _itemsAttribute = itemsAttribute;
    }

    public String getItemAttribute() {
        return _itemAttribute;
    }

    public void setItemAttribute(String itemAttribute) {
        _itemAttribute = itemAttribute;
    }

    public String getProcess() {
        return _process;
    }

    public void setProcess(String process) {
        _process = process;
    }

    public String getProcessType() {
        return _processType;
    }

    public void setProcessType(String processType) {
        _processType = processType;
    }

    public void setAsynchronous(boolean asynchronous) {
        _asynchronous = asynchronous;
    }

    public boolean isAsynchronous() {
        return _asynchronous;
    }

    public void setResultAttribute(String resultAttribute) {
        _resultAttribute = resultAttribute;
    }

    public String getResultAttribute() {
        return _resultAttribute;
    }
}
