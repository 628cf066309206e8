/*
 * Minimal FTP client over a single control socket, used by the gateway tests. cmd writes a command
 * ending in CRLF and reads lines until the final line of the reply. Transfers switch to binary,
 * open a passive data socket from the PASV or EPSV reply, send the command, move the bytes over
 * the data socket, and then read the closing reply. close sends QUIT and closes the socket even if
 * QUIT fails.
 */
package com.ralreza.server.listener.ftp;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

/** A small FTP client of the test, in passive mode (PASV, or EPSV as curl sends by default). */
class MiniFtp implements Closeable {
  /**
   * Chooses EPSV instead of PASV for every later transfer; callers set it directly after logging
   * in.
   */
  boolean epsv;
  private final Socket control;
  private final BufferedReader in;
  private final Writer out;

  MiniFtp(int port) throws IOException {
    control = new Socket("127.0.0.1", port);
    // A 20-second read timeout, so a missing reply fails the test instead of hanging it.
    control.setSoTimeout(20000);
    in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.US_ASCII));
    out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.US_ASCII);
    // Consumes the greeting, so the first reply cmd reads belongs to its own command.
    reply();
  }

  /** Reads one reply and returns its last line. */
  public String reply() throws IOException {
    String line = in.readLine();
    // A final line has a digit first and a space at index 3; continuation lines such as
    // "220-Welcome" are skipped until "220 Ready" is returned. The method returns null if the
    // stream ends first.
    while (line != null && !(line.length() > 3 && Character.isDigit(line.charAt(0)) && line.charAt(3) == ' ')) {
      line = in.readLine();
    }
    return line;
  }

  public String cmd(String c) throws IOException {
    out.write(c + "\r\n");
    out.flush();
    return reply();
  }

  public String login(String user, String pass) throws IOException {
    String r = cmd("USER " + user);
    // Only a 331 reply leads to PASS; any other reply to USER, such as 530, is returned as the
    // login result.
    return r.startsWith("331") ? cmd("PASS " + pass) : r;
  }

  private Socket pasv() throws IOException {
    if (epsv) {
      String r = cmd("EPSV");
      // The port sits between "|||" and the last "|": a reply ending "(|||50000|)" gives 50000,
      // and the connection always goes to loopback.
      return new Socket("127.0.0.1", Integer.parseInt(r.substring(r.indexOf("|||") + 3, r.lastIndexOf('|'))));
    }
    String r = cmd("PASV");
    String[] n = r.substring(r.indexOf('(') + 1, r.indexOf(')')).split(",");
    // The last two PASV numbers are the high and low bytes of the port: "(h1,h2,h3,h4,195,80)"
    // gives 195*256+80 = 50000. The host numbers are ignored in favour of loopback.
    return new Socket("127.0.0.1", Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim()));
  }

  public String store(String name, byte[] data) throws IOException {
    return upload("STOR " + name, data);
  }

  /** An upload by the given command (STOR, APPE, STOU); returns the closing reply. */
  public String upload(String command, byte[] data) throws IOException {
    // Binary type, so the bytes arrive unchanged and compare exactly.
    cmd("TYPE I");
    try (Socket d = pasv()) {
      String r = cmd(command);
      // A reply that does not start with 1 means no transfer was opened; it is returned at once,
      // and the data socket closes unused.
      if (!r.startsWith("1")) return r;
      // The data socket is closed by the try before the closing reply is read, since the end of
      // the data is only marked by that close.
      d.getOutputStream().write(data);
    }
    return reply();
  }

  public byte[] retrieve(String command) throws IOException {
    cmd("TYPE I");
    try (Socket d = pasv()) {
      String r = cmd(command);
      // With no transfer opened there are no bytes to return, so the reply is thrown as an
      // IOException.
      if (!r.startsWith("1")) throw new IOException(r);
      // Reads until the server closes the data connection, and only then reads the closing reply
      // from the control connection.
      byte[] b = d.getInputStream().readAllBytes();
      reply();
      return b;
    }
  }

  @Override
  public void close() throws IOException {
    try { cmd("QUIT"); } finally { control.close(); }
  }
}
