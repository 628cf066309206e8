package com.ralreza.server.listener.ftp;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The interface describing FTP client functionality.
 */
public interface FtpClient {
    /**
     * A list of the FTP commands supported through this API.
     */
    public static enum Command {
    /**
         * Execute the <code>setAsciiMode</code> method.
         * 
         * @see FtpClient#setAsciiMode()
         */
        ASCII,

        /**
         * Execute the <code>setBinaryMode</code> method.
         * 
         * @see FtpClient#setBinaryMode()
         */
        BINARY,

        /**
         * Execute the <code>changeDirectory</code> method.
         * 
         * @see FtpClient#changeDirectory(String)
         */
        CD,

        /**
         * Execute a change file group request.
         */
        CHGRP,

        /**
         * Execute a change file mode request.
         */
        CHMOD,

        /**
         * Execute a change file owner request.
         */
        CHOWN,

        /**
         * Execute the <code>quit</code> method.
         * 
         * @see FtpClient#quit()
         */
        EXIT,

        /**
         * Execute the <code>get</code> method.
         * 
         * @see FtpClient#get(String, OutputStream)
         */
        GET,

        /**
         * Execute symbolic link creation.
         */
        LN,

        /**
         * Execute the login request.
         */
        LOGIN,

        /**
         * Execute a list files request.
         */
        LS,

        /**
         * Execute the <code>makeDirectory</code> method.
         * 
         * @see FtpClient#makeDirectory(String)
         */
        MKDIR,

        /**
         * Execute the <code>put</code> method.
         * 
         * @see FtpClient#put(InputStream, String, Object)
         */
        PUT,

        /**
         * Execute the <code>printWorkingDirectory</code> method.
         */
        PWD,

        /**
         * Execute a rename request.
         */
        RENAME,

        /**
         * Execute a file removal request.
         */
        RM,

        /**
         * Execute the <code>removeDirectory</code> method.
         * 
         * @see FtpClient#removeDirectory(String)
         */
        RMDIR
    }

    /**
     * Set the client mode for file transfers to ASCII.
     * 
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    void setAsciiMode() throws Exception;

    /**
     * Set the client mode for file transfers to BINARY.
     * 
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    void setBinaryMode() throws Exception;

    /**
     * Print the current working directory.
     * 
     * @return the current working directory
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    String printWorkingDirectory() throws Exception;

    /**
     * Disconnect from the FTP server.
     * 
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    void quit() throws Exception;

    /**
     * Change an existing directory, or directories.
     * 
     * @param remotePath
     *            the directory path to change to
     * @throws Exception
     *             if the path cannot be determined or is not a directory
     */
    void changeDirectory(String remotePath) throws Exception;

    /**
     * Upload an input stream to a remote file.
     * 
     * @param input
     *            the <code>InputStream</code> associated with the source file
     *            that will be uploaded to the remote file system
     * @param remotePath
     *            the remote file path that will be used
     * @param destinationFile
     *            the destination file to which data will be transferred
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    void put(InputStream input, String remotePath, Object destinationFile)
        throws Exception;

    /**
     * Transfer a remote file to an output stream.
     * 
     * @param remotePath
     *            the remote path of the file to be transferred
     * @param output
     *            the output stream to which the file will be transferred
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    void get(String remotePath, OutputStream output) throws Exception;

    /**
     * Create a new directory, or directories.
     * 
     * @param remotePath
     *            the directory path to create
     * @throws Exception
     *             if a directory path cannot be determined, or if any of the
     *             directories cannot be created
     */
    void makeDirectory(String remotePath) throws Exception;

    /**
     * Create symbolic link.
     * 
     * @param source
     *            the source for the link
     * @param destination
     *            the destination for the link
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    void createLink(String source, String destination) throws Exception;

    /**
     * Remove an existing file from the remote file system.
     * 
     * @param remotePath
     *            the remote file path to remove
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    void deleteFile(String remotePath) throws Exception;

    /**
     * Remove an existing, empty directory, or directories.
     * 
     * @param remotePath
     *            the directory path to remove
     * @throws Exception
     *             if a directory path cannot be determined, or if any of the
     *             directories cannot be removed
     */
    void removeDirectory(String remotePath) throws Exception;

    /**
     * Rename a file on the remote file system.
     * 
     * @param oldPath
     *            the old file name
     * @param newPath
     *            the new file name
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    void rename(String oldPath, String newPath) throws Exception;

    /**
     * List the contents of the current directory.
     * 
     * @return a <code>String</code> listing the contents
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    String list() throws Exception;

    /**
     * List the contents of the specified path.
     * 
     * @param path
     *            the path which will be parsed to retrieve the contents
     * @return a <code>String</code> listing the contents
     * @throws Exception
     *             if an error has occurred during the command's processing
     */
    String list(String path) throws Exception;
}
