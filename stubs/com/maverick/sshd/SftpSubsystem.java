// Stand-in for the Maverick SSH server (not served): the "sftp" subsystem, an SFTP version 3 server over a FileSystem, run as an Apache MINA SSHD Command.
package com.maverick.sshd;

import com.maverick.sshd.platform.FileSystem;
import com.maverick.sshd.platform.InvalidHandleException;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.util.UnsignedInteger32;
import com.maverick.util.UnsignedInteger64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

/**
 * Serves a {@link FileSystem} with the SFTP protocol, version 3. Requests are answered one after
 * the other in the order they arrive.
 */
public class SftpSubsystem implements Command {

    private static final int SSH_FXP_INIT = 1;
    private static final int SSH_FXP_VERSION = 2;
    private static final int SSH_FXP_OPEN = 3;
    private static final int SSH_FXP_CLOSE = 4;
    private static final int SSH_FXP_READ = 5;
    private static final int SSH_FXP_WRITE = 6;
    private static final int SSH_FXP_LSTAT = 7;
    private static final int SSH_FXP_FSTAT = 8;
    private static final int SSH_FXP_SETSTAT = 9;
    private static final int SSH_FXP_FSETSTAT = 10;
    private static final int SSH_FXP_OPENDIR = 11;
    private static final int SSH_FXP_READDIR = 12;
    private static final int SSH_FXP_REMOVE = 13;
    private static final int SSH_FXP_MKDIR = 14;
    private static final int SSH_FXP_RMDIR = 15;
    private static final int SSH_FXP_REALPATH = 16;
    private static final int SSH_FXP_STAT = 17;
    private static final int SSH_FXP_RENAME = 18;
    private static final int SSH_FXP_READLINK = 19;
    private static final int SSH_FXP_SYMLINK = 20;
    private static final int SSH_FXP_STATUS = 101;
    private static final int SSH_FXP_HANDLE = 102;
    private static final int SSH_FXP_DATA = 103;
    private static final int SSH_FXP_NAME = 104;
    private static final int SSH_FXP_ATTRS = 105;

    private static final int SSH_FX_OK = 0;
    private static final int SSH_FX_EOF = 1;
    private static final int SSH_FX_NO_SUCH_FILE = 2;
    private static final int SSH_FX_PERMISSION_DENIED = 3;
    private static final int SSH_FX_FAILURE = 4;
    private static final int SSH_FX_OP_UNSUPPORTED = 8;

    private static final int ATTR_SIZE = 0x1;
    private static final int ATTR_UIDGID = 0x2;
    private static final int ATTR_PERMISSIONS = 0x4;
    private static final int ATTR_ACMODTIME = 0x8;
    private static final int ATTR_EXTENDED = 0x80000000;

    private static final int VERSION = 3;
    private static final int MAX_PACKET = 256 * 1024;
    private static final int MAX_READ = 64 * 1024;

    private final SessionChannel session;
    private final FileSystem fileSystem;
    private InputStream in;
    private OutputStream out;
    private OutputStream err;
    private ExitCallback exitCallback;

    /**
     * @param session  the session channel the subsystem runs on
     * @param fileSystem  the files served
     */
    public SftpSubsystem(final SessionChannel session, final FileSystem fileSystem) {
        this.session = session;
        this.fileSystem = fileSystem;
    }

    @Override
    public void setInputStream(final InputStream in) {
        this.in = in;
    }

    @Override
    public void setOutputStream(final OutputStream out) {
        this.out = out;
    }

    @Override
    public void setErrorStream(final OutputStream err) {
        this.err = err;
    }

    @Override
    public void setExitCallback(final ExitCallback callback) {
        this.exitCallback = callback;
    }

    @Override
    public void start(final ChannelSession channel, final Environment env) {
        session.attach(channel, out, err, exitCallback);
        final Thread worker = new Thread(this::serve, "SFTP " + session.getConnection().getSessionId());
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void destroy(final ChannelSession channel) {
        session.destroy(channel);
    }

    private void serve() {
        int exitStatus = 0;
        try {
            final DataInputStream input = new DataInputStream(in);
            while (true) {
                final int length;
                try {
                    length = input.readInt();
                } catch (EOFException e) {
                    break;
                }
                if (length < 1 || length > MAX_PACKET) {
                    throw new IOException("Bad SFTP packet length " + length);
                }
                final byte[] packet = new byte[length];
                input.readFully(packet);
                handle(new DataInputStream(new java.io.ByteArrayInputStream(packet)));
            }
        } catch (IOException | RuntimeException e) {
            exitStatus = 1;
        } finally {
            fileSystem.closeFilesystem();
            if (exitCallback != null) {
                exitCallback.onExit(exitStatus);
            }
        }
    }

    private void handle(final DataInputStream request) throws IOException {
        final int type = request.readUnsignedByte();
        if (type == SSH_FXP_INIT) {
            // The client's version is read and dropped, so this stub always replies with version
            // 3, whereas SFTP has the server answer with the lower of its own version and the
            // client's.
            request.readInt();
            final boolean wrapped = fileSystem instanceof SftpOperationWrapper;
            if (wrapped) {
                ((SftpOperationWrapper) fileSystem).onBeginOperation(session, SftpSubsystemOperation.INIT);
            }
            final Reply reply = new Reply(SSH_FXP_VERSION);
            reply.putInt(VERSION);
            send(reply);
            if (wrapped) {
                ((SftpOperationWrapper) fileSystem).onEndOperation(session, SftpSubsystemOperation.INIT);
            }
            return;
        }
        final int id = request.readInt();
        try {
            answer(type, id, request);
        } catch (EOFException e) {
            sendStatus(id, SSH_FX_EOF, e.getMessage());
        } catch (FileNotFoundException e) {
            sendStatus(id, SSH_FX_NO_SUCH_FILE, e.getMessage());
        } catch (PermissionDeniedException e) {
            sendStatus(id, SSH_FX_PERMISSION_DENIED, e.getMessage());
        } catch (InvalidHandleException | IOException | RuntimeException | AssertionError e) {
            sendStatus(id, SSH_FX_FAILURE, e.getMessage());
        }
    }

    private void answer(final int type, final int id, final DataInputStream request)
            throws IOException, PermissionDeniedException, InvalidHandleException {
        switch (type) {
            case SSH_FXP_OPEN: {
                final String path = readString(request);
                final long flags = request.readInt() & 0xFFFFFFFFL;
                sendHandle(id, fileSystem.openFile(path, new UnsignedInteger32(flags), readAttributes(request)));
                break;
            }
            case SSH_FXP_CLOSE:
                fileSystem.closeFile(readBytes(request));
                sendStatus(id, SSH_FX_OK, "");
                break;
            case SSH_FXP_READ: {
                final byte[] handle = readBytes(request);
                final long offset = request.readLong();
                final int len = Math.min(request.readInt() & 0x7FFFFFFF, MAX_READ);
                final byte[] data = new byte[len];
                final int n = fileSystem.readFile(handle, new UnsignedInteger64(offset), data, 0, len);
                if (n < 0) {
                    sendStatus(id, SSH_FX_EOF, "End of file");
                } else {
                    final Reply reply = new Reply(SSH_FXP_DATA, id);
                    reply.putBytes(data, n);
                    send(reply);
                }
                break;
            }
            case SSH_FXP_WRITE: {
                final byte[] handle = readBytes(request);
                final long offset = request.readLong();
                final byte[] data = readBytes(request);
                fileSystem.writeFile(handle, new UnsignedInteger64(offset), data, 0, data.length);
                sendStatus(id, SSH_FX_OK, "");
                break;
            }
            // LSTAT is answered with the same getFileAttributes call as STAT, so this stub does
            // not tell a symbolic link apart from its target, whereas SFTP defines LSTAT as not
            // following symbolic links.
            case SSH_FXP_LSTAT:
            case SSH_FXP_STAT:
                sendAttributes(id, fileSystem.getFileAttributes(readString(request)));
                break;
            case SSH_FXP_FSTAT:
                sendAttributes(id, fileSystem.getFileAttributes(readBytes(request)));
                break;
            case SSH_FXP_SETSTAT: {
                final String path = readString(request);
                fileSystem.setFileAttributes(path, readAttributes(request));
                sendStatus(id, SSH_FX_OK, "");
                break;
            }
            case SSH_FXP_FSETSTAT: {
                final byte[] handle = readBytes(request);
                fileSystem.setFileAttributes(handle, readAttributes(request));
                sendStatus(id, SSH_FX_OK, "");
                break;
            }
            case SSH_FXP_OPENDIR:
                sendHandle(id, fileSystem.openDirectory(readString(request)));
                break;
            case SSH_FXP_READDIR:
                sendNames(id, fileSystem.readDirectory(readBytes(request)));
                break;
            case SSH_FXP_REMOVE:
                fileSystem.removeFile(readString(request));
                sendStatus(id, SSH_FX_OK, "");
                break;
            case SSH_FXP_MKDIR: {
                final String path = readString(request);
                if (fileSystem.makeDirectory(path, readAttributes(request))) {
                    sendStatus(id, SSH_FX_OK, "");
                } else {
                    sendStatus(id, SSH_FX_FAILURE, "Directory not created: " + path);
                }
                break;
            }
            case SSH_FXP_RMDIR:
                fileSystem.removeDirectory(readString(request));
                sendStatus(id, SSH_FX_OK, "");
                break;
            case SSH_FXP_REALPATH: {
                final String path = readString(request);
                final String real = fileSystem.getRealPath(path.isEmpty() ? "." : path);
                sendNames(id, new SftpFile[] {new SftpFile(real, null)});
                break;
            }
            case SSH_FXP_RENAME: {
                final String oldPath = readString(request);
                fileSystem.renameFile(oldPath, readString(request));
                sendStatus(id, SSH_FX_OK, "");
                break;
            }
            case SSH_FXP_READLINK:
                sendNames(id, new SftpFile[] {fileSystem.readSymbolicLink(readString(request))});
                break;
            case SSH_FXP_SYMLINK: {
                final String linkPath = readString(request);
                fileSystem.createSymbolicLink(linkPath, readString(request));
                sendStatus(id, SSH_FX_OK, "");
                break;
            }
            default:
                sendStatus(id, SSH_FX_OP_UNSUPPORTED, "Operation " + type + " not supported");
                break;
        }
    }

    private static byte[] readBytes(final DataInputStream request) throws IOException {
        final int len = request.readInt();
        if (len < 0 || len > MAX_PACKET) {
            throw new IOException("Bad SFTP string length " + len);
        }
        final byte[] bytes = new byte[len];
        request.readFully(bytes);
        return bytes;
    }

    private static String readString(final DataInputStream request) throws IOException {
        return new String(readBytes(request), StandardCharsets.UTF_8);
    }

    private static SftpFileAttributes readAttributes(final DataInputStream request) throws IOException {
        final SftpFileAttributes attributes = new SftpFileAttributes(StandardCharsets.UTF_8.name());
        final int flags = request.readInt();
        if ((flags & ATTR_SIZE) != 0) {
            attributes.setSize(new UnsignedInteger64(request.readLong()));
        }
        if ((flags & ATTR_UIDGID) != 0) {
            attributes.setUID(new UnsignedInteger32(request.readInt() & 0xFFFFFFFFL), null);
            attributes.setGID(new UnsignedInteger32(request.readInt() & 0xFFFFFFFFL), null);
        }
        if ((flags & ATTR_PERMISSIONS) != 0) {
            attributes.setPermissions(new UnsignedInteger32(request.readInt() & 0xFFFFFFFFL));
        }
        if ((flags & ATTR_ACMODTIME) != 0) {
            final long atime = request.readInt() & 0xFFFFFFFFL;
            final long mtime = request.readInt() & 0xFFFFFFFFL;
            attributes.setTimes(new UnsignedInteger64(atime), new UnsignedInteger64(mtime));
        }
        if ((flags & ATTR_EXTENDED) != 0) {
            final int count = request.readInt();
            for (int i = 0; i < count; i++) {
                readBytes(request);
                readBytes(request);
            }
        }
        return attributes;
    }

    private static void writeAttributes(final Reply reply, final SftpFileAttributes attributes) throws IOException {
        if (attributes == null) {
            reply.putInt(0);
            return;
        }
        int flags = 0;
        if (attributes.hasSize()) {
            flags |= ATTR_SIZE;
        }
        if (attributes.hasUID() && attributes.hasGID()) {
            flags |= ATTR_UIDGID;
        }
        if (attributes.getPermissions() != null) {
            flags |= ATTR_PERMISSIONS;
        }
        if (attributes.getAccessedTime() != null && attributes.getModifiedTime() != null) {
            flags |= ATTR_ACMODTIME;
        }
        reply.putInt(flags);
        if ((flags & ATTR_SIZE) != 0) {
            reply.putLong(attributes.getSize().longValue());
        }
        if ((flags & ATTR_UIDGID) != 0) {
            reply.putInt((int) attributes.getUID().longValue());
            reply.putInt((int) attributes.getGID().longValue());
        }
        if ((flags & ATTR_PERMISSIONS) != 0) {
            reply.putInt((int) attributes.getPermissions().longValue());
        }
        if ((flags & ATTR_ACMODTIME) != 0) {
            reply.putInt((int) attributes.getAccessedTime().longValue());
            reply.putInt((int) attributes.getModifiedTime().longValue());
        }
    }

    /**
     * @return the "ls -l" line of an entry
     */
    private static String longName(final SftpFile file) {
        final SftpFileAttributes a = file.getAttributes();
        if (a == null) {
            return file.getFilename();
        }
        final StringBuilder sb = new StringBuilder();
        final long perms = a.getPermissions() == null ? 0 : a.getPermissions().longValue();
        final long kind = perms & 0170000L;
        sb.append(kind == 0040000L ? 'd' : kind == 0120000L ? 'l' : '-');
        final String rwx = "rwxrwxrwx";
        for (int i = 0; i < 9; i++) {
            sb.append((perms & (1L << (8 - i))) != 0 ? rwx.charAt(i) : '-');
        }
        sb.append(String.format(Locale.ROOT, " %4d %-8s %-8s %10d ", 1,
                a.getUsername() != null ? a.getUsername() : a.hasUID() ? a.getUID().toString() : "0",
                a.getGroup() != null ? a.getGroup() : a.hasGID() ? a.getGID().toString() : "0",
                a.hasSize() ? a.getSize().longValue() : 0L));
        final long mtime = a.getModifiedTime() == null ? 0L : a.getModifiedTime().longValue();
        sb.append(new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH).format(new Date(mtime * 1000L)));
        sb.append(' ').append(file.getFilename());
        return sb.toString();
    }

    private void sendHandle(final int id, final byte[] handle) throws IOException {
        final Reply reply = new Reply(SSH_FXP_HANDLE, id);
        reply.putBytes(handle, handle.length);
        send(reply);
    }

    private void sendAttributes(final int id, final SftpFileAttributes attributes) throws IOException {
        final Reply reply = new Reply(SSH_FXP_ATTRS, id);
        writeAttributes(reply, attributes);
        send(reply);
    }

    private void sendNames(final int id, final SftpFile[] files) throws IOException {
        final Reply reply = new Reply(SSH_FXP_NAME, id);
        reply.putInt(files.length);
        for (SftpFile file : files) {
            reply.putString(file.getFilename());
            reply.putString(longName(file));
            writeAttributes(reply, file.getAttributes());
        }
        send(reply);
    }

    private void sendStatus(final int id, final int status, final String message) throws IOException {
        final Reply reply = new Reply(SSH_FXP_STATUS, id);
        reply.putInt(status);
        reply.putString(message == null ? "" : message);
        reply.putString("");
        send(reply);
    }

    private void send(final Reply reply) throws IOException {
        final byte[] body = reply.bytes.toByteArray();
        synchronized (this) {
            final DataOutputStream output = new DataOutputStream(out);
            output.writeInt(body.length);
            output.write(body);
            output.flush();
        }
    }

    /**
     * A reply packet being built (without its length).
     */
    private static final class Reply {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(bytes);

        Reply(final int type) throws IOException {
            data.writeByte(type);
        }

        Reply(final int type, final int id) throws IOException {
            this(type);
            data.writeInt(id);
        }

        void putInt(final int value) throws IOException {
            data.writeInt(value);
        }

        void putLong(final long value) throws IOException {
            data.writeLong(value);
        }

        void putBytes(final byte[] value, final int len) throws IOException {
            data.writeInt(len);
            data.write(value, 0, len);
        }

        void putString(final String value) throws IOException {
            final byte[] b = value.getBytes(StandardCharsets.UTF_8);
            putBytes(b, b.length);
        }
    }
}
