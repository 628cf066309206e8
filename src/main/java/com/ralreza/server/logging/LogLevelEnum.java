/*
 * Pairs each configurable level with a java.util.logging Level, and LogUtils.levelLabel turns that
 * Level into the label. CONFIG is the constant that stands for the info level.
 */
package com.ralreza.server.logging;

import java.util.logging.Level;

/**
 * The levels a log can be set to: error, warning, info and debug. The constant's name is the
 * level name stored in the configuration; getLevel gives the label shown for it.
 */
public enum LogLevelEnum {
    SEVERE(Level.SEVERE),
    WARNING(Level.WARNING),
    CONFIG(Level.CONFIG),
    FINE(Level.FINE);

    /**
     * The JUL level that the label is taken from.
     */
    private final Level level;

    LogLevelEnum(Level level) {
        this.level = level;
    }

    /**
     * @return the label of the level
     */
    public String getLevel() {
        return LogUtils.levelLabel(level);
    }
}
