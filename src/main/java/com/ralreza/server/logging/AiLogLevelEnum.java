/*
 * Pairs the two AI log settings with java.util.logging levels, CONFIG for on and OFF for off, and
 * derives the shown label from that level through LogUtils.levelLabel.
 */
package com.ralreza.server.logging;

import java.util.logging.Level;

/**
 * The levels the AI log can be set to: on (info) or off. The constant's name is the level name
 * stored in the configuration; getLevel gives the label shown for it.
 */
public enum AiLogLevelEnum {
    CONFIG(Level.CONFIG),
    OFF(Level.OFF);

    private final Level level;

    AiLogLevelEnum(Level level) {
        this.level = level;
    }

    /**
     * @return the label of the level
     */
    public String getLevel() {
        return LogUtils.levelLabel(level);
    }
}
