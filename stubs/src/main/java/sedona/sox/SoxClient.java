/*
 * Stand-in for the Sedona client library's Sox client (the library is not served by any
 * registry). It speaks a small protocol of its own with the board stand-in (board.Board):
 * one request line "<id> <COMMAND> <args>" per UDP datagram of at most 512 bytes, each
 * argument URL-encoded, and one answer line "<id> <STATUS> <text>" back. The serial tunnel
 * may split an answer over several datagrams, so answers are joined up to their newline.
 * The timeouts come from the dasp.connectTimeout and dasp.receiveTimeout system properties.
 */
package sedona.sox;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Properties;

import sedona.Str;
import sedona.Value;
import sedona.dasp.DaspException;
import sedona.dasp.DaspSocket;

public class SoxClient
{
  /** The error code a device answers with when it refuses the user or password. */
  public static final int ERR_CONNECTION_DENIED = 0xe4;

  /** Raw bytes of one upload chunk: their base64 text and the line around it fit a datagram. */
  static final int CHUNK = 300;

  public SoxClient(DaspSocket sock, InetAddress addr, int port, String username, String password)
  {
    this.sock = sock;
    this.addr = addr;
    this.port = port;
    this.username = username;
    this.password = password;
  }

  public void connect() throws Exception
  {
    String answer = request(timeout("dasp.connectTimeout", 5000), "HELLO", username, password);
    if (answer.startsWith("DENIED"))
      throw new DaspException("Connection denied", ERR_CONNECTION_DENIED);
    check(answer);
    connected = true;
  }

  public Value readStringProp(int compId, int slotId) throws Exception
  {
    String answer = check(request(receiveTimeout(), "PROP", "" + compId, "" + slotId));
    return Str.make(decode(answer));
  }

  public void invoke(int compId, int slotId, Value arg) throws Exception
  {
    check(request(receiveTimeout(), "INVOKE", "" + compId, "" + slotId, arg == null ? "" : arg.encodeString()));
  }

  public void putFile(String uri, SoxFile file, Properties headers, Object progress) throws Exception
  {
    byte[] data = file.read();
    check(request(receiveTimeout(), "PUT", uri, "" + data.length));
    for (int off = 0; off < data.length; off += CHUNK)
    {
      int len = Math.min(CHUNK, data.length - off);
      byte[] chunk = new byte[len];
      System.arraycopy(data, off, chunk, 0, len);
      check(request(receiveTimeout(), "DATA", Base64.getEncoder().encodeToString(chunk)));
    }
    check(request(receiveTimeout(), "END"));
  }

  public void close()
  {
    if (!connected) return;
    connected = false;
    try { send(++lastId, "BYE"); }
    catch (IOException e) { /* the session ends at the device's side too */ }
  }

  private static int timeout(String property, int def)
  {
    return Integer.parseInt(System.getProperty(property, "" + def));
  }

  private static int receiveTimeout() { return timeout("dasp.receiveTimeout", 5000); }

  private void send(int id, String command, String... args) throws IOException
  {
    StringBuilder line = new StringBuilder().append(id).append(' ').append(command);
    for (String a : args) line.append(' ').append(a.isEmpty() ? "-" : URLEncoder.encode(a, "UTF-8"));
    byte[] bytes = line.append('\n').toString().getBytes("UTF-8");
    sock.send(bytes, bytes.length, addr, port);
  }

  /** Sends one request and returns the text of its answer after the id. */
  private String request(int timeout, String command, String... args) throws Exception
  {
    int id = ++lastId;
    send(id, command, args);
    long end = System.currentTimeMillis() + timeout;
    while (true)
    {
      int nl = pending.indexOf("\n");
      if (nl >= 0)
      {
        String line = pending.substring(0, nl).trim();
        pending.delete(0, nl + 1);
        if (line.startsWith(id + " ")) return line.substring(line.indexOf(' ') + 1);
        continue; // an answer to an earlier request, or noise
      }
      long left = end - System.currentTimeMillis();
      byte[] data = left > 0 ? sock.receive((int)left) : null;
      if (data == null) throw new DaspException("Timeout waiting for response to " + command);
      pending.append(new String(data, "UTF-8"));
    }
  }

  /** Throws the device's error; returns the answer's text after OK. */
  private static String check(String answer) throws DaspException
  {
    if (answer.equals("OK")) return "";
    if (answer.startsWith("OK ")) return answer.substring(3);
    throw new DaspException("Device error: " + answer);
  }

  static String decode(String s) throws UnsupportedEncodingException
  {
    return s.equals("-") ? "" : URLDecoder.decode(s, "UTF-8");
  }

  private final DaspSocket sock;
  private final InetAddress addr;
  private final int port;
  private final String username;
  private final String password;
  private final StringBuilder pending = new StringBuilder();
  private int lastId = new java.util.Random().nextInt(1000000);
  private boolean connected;
}
