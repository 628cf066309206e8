package com.ralreza.server.statistics;

// SKELETON h-a02
public class StatsJournal {
}
