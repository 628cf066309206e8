/*
 * Plain mutable holder that a reader fills field by field and that LogRecordBean.toText prints.
 * Every field is a String, the line number included, so it is written back exactly as it was read.
 * A field that was never set prints as "null".
 */
package com.ralreza.server.logging;

/**
 * One stack frame of an exception read back from a log file.
 */
public class StackFrame {

    private String className;
    private String methodName;
    private String fileName;
    private String lineNumber;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }
}
