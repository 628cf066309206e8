/*
 * Holds only the two constants, with no fields or methods.
 */
package com.ralreza.server.listener.sftp;

/**
 * How a remote FTP or SFTP transfer sends a file: as bytes unchanged, or as text with the line
 * ends of the remote.
 */
public enum TransferMode
{
    BINARY,
    TEXT
}
