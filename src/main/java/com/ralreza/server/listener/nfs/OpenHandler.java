/*
 * Answers OPEN by joining a single name onto the current directory's path, opening that path for
 * writing or reading, and making the file the current file handle. A create or write open is
 * registered with the engine as an OpenFileState, which CLOSE and COMMIT later find by handle. A
 * read open is only set on the inode state.
 */
package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.FileHandle;
import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.cloudera.hadoop.hdfs.nfs.nfs4.responses.OPENResponse;
import com.ralreza.server.listener.nfs.cache.NfsEngine;
import com.ralreza.server.listener.nfs.cache.OpenFileEntry;
import com.ralreza.server.listener.nfs.compound.NfsOpenRequest;
import com.ralreza.server.listener.nfs.handler.OperationHandler;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;

/**
 * OPEN: opens a file of the current directory, creating it when asked; a file opened for writing is kept open until it is closed. The file becomes the current file handle.
 */
public final class OpenHandler extends OperationHandler<NfsOpenRequest, OPENResponse> {

    /** NFS4ERR_NOTSUPP: the operation is not supported. */
    private static final int NFS4ERR_NOTSUPP = 10004;

    @Override
    public OPENResponse handle(NfsEngine engine, NfsRequestContext context, NfsOpenRequest request) throws IOException {
        FileHandle directory = context.getCurrentFileHandle();
        String name = request.getFileName();
        // Empty names and names that would leave the directory, such as ".." or "a/b", are refused
        // with NFS4ERR_NOTSUPP before any path is built.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/")) {
            throw new NFS4Exception(NFS4ERR_NOTSUPP);
        }
        String parent = engine.getPath(directory);
        // Adds a slash only when needed: a parent of "/" with "a.txt" gives "/a.txt", and a parent
        // of "/data" gives "/data/a.txt".
        String path = parent.endsWith("/") ? parent + name : parent + "/" + name;
        NfsFileSystem fileSystem = context.getFileSystem();
        FileHandle handle = engine.getHandle(path);
        if (request.isCreate() || request.isWrite()) {
            // The access check runs before any stream is opened, so a read-only client opens
            // nothing.
            context.checkWriteAccess();
            // A file is created only when the request asks for it and the path does not exist yet.
            // Every other create or write open appends.
            OutputStream output = request.isCreate() && !fileSystem.exists(new Path(path))
                    ? fileSystem.create(new Path(path), false) : fileSystem.append(new Path(path));
            engine.putOpenFile(handle, new OpenFileState(engine.getInodeState(handle), new OpenFileEntry(output)));
        } else {
            FSDataInputStream input = fileSystem.open(new Path(path));
            engine.getInodeState(handle).setOpenResource(new OpenFileEntry(input));
        }
        // The current handle moves from the directory to the file, so later operations in the
        // compound act on the opened file.
        context.setCurrentFileHandle(handle);
        return new OPENResponse();
    }
}
