/*
 * Stand-in for the Sedona client library's DASP socket (the library is not served by any
 * registry): a UDP socket that carries datagrams of at most 512 bytes, the buffer of the
 * project's serial tunnel.
 */
package sedona.dasp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class DaspSocket
{
  public static final int MAX_DATAGRAM = 512;

  /** Binds to the given UDP port, or to any free one when port is -1. */
  public static DaspSocket open(int port, InetAddress bindAddr, int options) throws IOException
  {
    return new DaspSocket(port < 0 ? new DatagramSocket() : new DatagramSocket(port, bindAddr));
  }

  private DaspSocket(DatagramSocket socket) { this.socket = socket; }

  public void send(byte[] data, int len, InetAddress addr, int port) throws IOException
  {
    if (len > MAX_DATAGRAM) throw new IOException("datagram of " + len + " bytes exceeds " + MAX_DATAGRAM);
    if (traceSend) System.out.println("dasp send " + addr + ":" + port + " " + new String(data, 0, len, "UTF-8").trim());
    socket.send(new DatagramPacket(data, len, addr, port));
  }

  /** Returns the next datagram's bytes, or null when none came within timeout milliseconds. */
  public byte[] receive(int timeout) throws IOException
  {
    byte[] buf = new byte[MAX_DATAGRAM];
    DatagramPacket p = new DatagramPacket(buf, buf.length);
    socket.setSoTimeout(Math.max(1, timeout));
    try { socket.receive(p); }
    catch (SocketTimeoutException e) { return null; }
    byte[] data = new byte[p.getLength()];
    System.arraycopy(buf, 0, data, 0, data.length);
    if (traceReceive) System.out.println("dasp receive " + new String(data, "UTF-8").trim());
    return data;
  }

  public void close() { socket.close(); }

  public boolean traceReceive = false;
  public boolean traceSend = false;
  private final DatagramSocket socket;
}
