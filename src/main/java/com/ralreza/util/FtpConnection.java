package com.ralreza.util;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An upload of one file to an FTP server named by a URL
 * (<code>ftp://user:password@host[:port]/path/file</code>), in binary mode, over a passive or an
 * active data connection.
 */
public final class FtpConnection
{
    private static final int DEFAULT_PORT = 21;
    private static final int TIMEOUT_MILLIS = 60000;
    private static final Pattern PASV_REPLY = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    private final URL url;
    private final boolean passive;

    /**
     * @param url     The server, the credentials and the path of the file.
     * @param passive <code>true</code> for a passive data connection (the client connects), else active
     *                (the server connects back).
     */
    public FtpConnection(final URL url, final boolean passive)
    {
        this.url = url;
        this.passive = passive;
    }

    /**
     * Logs in and starts storing the file.
     *
     * @return The stream of the file's content; closing it ends the upload and checks the server's answer.
     * @throws IOException If the server refuses a step.
     */
    public OutputStream getOutputStream() throws IOException
    {
        final Socket control = new Socket();
        control.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? DEFAULT_PORT : url.getPort()),
            TIMEOUT_MILLIS);
        control.setSoTimeout(TIMEOUT_MILLIS);
        final BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
        final Writer ctl = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8);
        try
        {
            expect(in, 2);
            String user = "anonymous";
            String password = "";
            if (url.getUserInfo() != null)
            {
                final String[] info = url.getUserInfo().split(":", 2);
                user = URLDecoder.decode(info[0], StandardCharsets.UTF_8);
                password = info.length > 1 ? URLDecoder.decode(info[1], StandardCharsets.UTF_8) : "";
            }
            final int userReply = command(in, ctl, "USER " + user);
            if (userReply / 100 == 3)
            {
                check(command(in, ctl, "PASS " + password), 2, "PASS");
            }
            else
            {
                check(userReply, 2, "USER");
            }
            check(command(in, ctl, "TYPE I"), 2, "TYPE I");
            String path = URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8);
            if (path.startsWith("/"))
            {
                path = path.substring(1);
            }
            final Socket data = openData(control, in, ctl, path);
            return new FilterOutputStream(data.getOutputStream())
            {
                @Override
                public void write(final byte[] b, final int off, final int len) throws IOException
                {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException
                {
                    try
                    {
                        super.close();
                        data.close();
                        expect(in, 2);
                        command(in, ctl, "QUIT");
                    }
                    finally
                    {
                        control.close();
                    }
                }
            };
        }
        catch (IOException | RuntimeException e)
        {
            control.close();
            throw e;
        }
    }

    private Socket openData(final Socket control, final BufferedReader in, final Writer out, final String path)
        throws IOException
    {
        if (passive)
        {
            final String reply = commandText(in, out, "PASV");
            final Matcher m = PASV_REPLY.matcher(reply);
            if (!reply.startsWith("227") || !m.find())
            {
                throw new IOException("FTP PASV refused: " + reply);
            }
            final int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
            final Socket data = new Socket();
            data.connect(new InetSocketAddress(control.getInetAddress(), port), TIMEOUT_MILLIS);
            check(command(in, out, "STOR " + path), 1, "STOR");
            return data;
        }
        try (ServerSocket listener = new ServerSocket(0, 1, control.getLocalAddress()))
        {
            listener.setSoTimeout(TIMEOUT_MILLIS);
            final InetAddress local = control.getLocalAddress();
            final byte[] a = local.getAddress();
            final int port = listener.getLocalPort();
            check(command(in, out, "PORT " + (a[0] & 0xff) + "," + (a[1] & 0xff) + "," + (a[2] & 0xff) + ","
                + (a[3] & 0xff) + "," + (port >> 8) + "," + (port & 0xff)), 2, "PORT");
            check(command(in, out, "STOR " + path), 1, "STOR");
            return listener.accept();
        }
    }

    private static int command(final BufferedReader in, final Writer out, final String line) throws IOException
    {
        return Integer.parseInt(commandText(in, out, line).substring(0, 3));
    }

    private static String commandText(final BufferedReader in, final Writer out, final String line) throws IOException
    {
        out.write(line + "\r\n");
        out.flush();
        return readReply(in);
    }

    private static void expect(final BufferedReader in, final int kind) throws IOException
    {
        final String reply = readReply(in);
        check(Integer.parseInt(reply.substring(0, 3)), kind, reply);
    }

    private static void check(final int code, final int kind, final String what) throws IOException
    {
        if (code / 100 != kind)
        {
            throw new IOException("FTP " + what + " failed with reply " + code);
        }
    }

    /**
     * @return The last line of the server's reply (multi-line replies end with "nnn ").
     */
    private static String readReply(final BufferedReader in) throws IOException
    {
        String line = in.readLine();
        if (line == null || line.length() < 3)
        {
            throw new IOException("FTP connection closed");
        }
        if (line.length() > 3 && line.charAt(3) == '-')
        {
            final String end = line.substring(0, 3) + " ";
            while (!line.startsWith(end))
            {
                line = in.readLine();
                if (line == null)
                {
                    throw new IOException("FTP connection closed");
                }
            }
        }
        return line;
    }
}
