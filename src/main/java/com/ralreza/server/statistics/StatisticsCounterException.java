package com.ralreza.server.statistics;

// SKELETON h-a02
public class StatisticsCounterException extends Exception {
    private static final long serialVersionUID = 1L;
    public StatisticsCounterException(String message) { super(message); }
    public StatisticsCounterException(String message, Throwable cause) { super(message, cause); }
    public StatisticsCounterException(Throwable cause) { super(cause); }
}
