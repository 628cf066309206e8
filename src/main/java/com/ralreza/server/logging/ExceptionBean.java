/*
 * Holds one exception read back from a log file for display: its message, its stack frames in file
 * order, and the frames-in-common text kept as read rather than as a number.
 */
package com.ralreza.server.logging;

import java.util.List;

/**
 * An exception of a log record read back from a log file: its message, its frames and the text
 * telling how many frames it shares with the exception that caused it.
 */
public class ExceptionBean {

    private String message;
    private List<StackFrame> frames;
    private String framesInCommon;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<StackFrame> getFrames() {
        return frames;
    }

    public void setFrames(List<StackFrame> frames) {
        this.frames = frames;
    }

    public String getFramesInCommon() {
        return framesInCommon;
    }

    public void setFramesInCommon(String framesInCommon) {
        this.framesInCommon = framesInCommon;
    }
}
