package com.ralreza.server.statistics;

// SKELETON h-a02
public interface StatisticsRecorder {
}
