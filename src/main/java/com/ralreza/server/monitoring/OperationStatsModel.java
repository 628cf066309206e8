/*
 * Pairs a WSDL operation and the name of its input message with per-address invocation figures;
 * all fields are plain settable values.
 */
package com.ralreza.server.monitoring;

import java.util.List;

/**
 * The invocations of one WSDL operation, by client address.
 */
public class OperationStatsModel {
    private String operationName;
    private String inputMsgName;
    private List<IpRecordModel> records;

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    /**
     * @return the name of the input message of the operation
     */
    public String getInputMsgName() {
        return inputMsgName;
    }

    public void setInputMsgName(String inputMsgName) {
        this.inputMsgName = inputMsgName;
    }

    public List<IpRecordModel> getRecords() {
        return records;
    }

    /**
     * The list is stored as given, without a copy or a null check.
     */
    public void setRecords(List<IpRecordModel> records) {
        this.records = records;
    }
}
