/*
 * Mutable, unsynchronized holder for one open directory listing: the remote directory and a flag
 * the caller sets once the listing was handed out.
 */
package com.ralreza.server.listener.sftp;

import com.maverick.sftp.SftpFile;

/**
 * A directory a client opened for listing: the remote directory, and whether it was listed.
 */
public final class DirectoryHandle {

    private SftpFile file;
    /**
     * Starts false and is only changed through setEof.
     */
    private boolean eof;

    /**
     * @param file the opened remote directory
     */
    public DirectoryHandle(SftpFile file) {
        this.file = file;
    }

    public SftpFile getFile() {
        return file;
    }

    public void setFile(SftpFile file) {
        this.file = file;
    }

    /**
     * @return true once the listing was handed out
     */
    public boolean isEof() {
        return eof;
    }

    public void setEof(boolean eof) {
        this.eof = eof;
    }
}
