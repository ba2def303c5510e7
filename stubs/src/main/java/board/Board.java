/*
 * Stand-in for the R-ION board (a device, not to be had here). It sits at the far end of a
 * serial line (stubs/plug joins it to a pty with socat) and answers the protocol of the Sox
 * client stand-in (sedona.sox.SoxClient): one line per request, "<id> <COMMAND> <args>", and one
 * answer line "<id> <STATUS> <text>". Lines make the framing, so it does not matter where the
 * serial line splits the bytes.
 *
 * Usage: java board.Board FOLDER [USER PASSWORD FLASH_KB]. The board's own files live in
 * FOLDER/fs; the user and password default to admin / 1234 and the flash to 1024 KB.
 */
package board;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.util.Base64;

public class Board
{
  public static void main(String[] args) throws IOException
  {
    Board b = new Board(new File(args[0], "fs"), args.length > 1 ? args[1] : "admin",
      args.length > 2 ? args[2] : "1234", args.length > 3 ? Long.parseLong(args[3]) : 1024);
    b.fs.mkdirs();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    OutputStream out = new FileOutputStream(FileDescriptor.out);
    String line;
    while ((line = in.readLine()) != null)
    {
      String[] w = line.trim().split(" ");
      if (w.length < 2) continue; // noise on the line
      String answer = b.answer(w);
      if (answer == null) continue;
      out.write((w[0] + " " + answer + "\n").getBytes("UTF-8"));
      out.flush();
    }
  }

  Board(File fs, String user, String password, long flashKB)
  {
    this.fs = fs;
    this.user = user;
    this.password = password;
    this.flashKB = flashKB;
  }

  /** The answer to one request, or null for a request that gets none. */
  String answer(String[] w) throws IOException
  {
    String cmd = w[1];
    if (cmd.equals("HELLO"))
    {
      session = arg(w, 2).equals(user) && arg(w, 3).equals(password);
      return session ? "OK" : "DENIED";
    }
    if (cmd.equals("BYE")) { session = false; return null; }
    if (!session) return "ERR no session";
    if (cmd.equals("PROP"))
    {
      if (!arg(w, 2).equals("2") || !arg(w, 3).equals("9")) return "ERR unknown property";
      long used = (usedBytes(fs) + 1023) / 1024;
      return "OK " + URLEncoder.encode(used + "/" + (flashKB - used), "UTF-8");
    }
    if (cmd.equals("INVOKE"))
    {
      if (arg(w, 2).equals("2") && arg(w, 3).equals("62")) { delete(arg(w, 4)); return "OK"; }
      if (arg(w, 2).equals("0") && arg(w, 3).equals("4")) { restart(); return "OK"; }
      return "ERR unknown action";
    }
    if (cmd.equals("PUT"))
    {
      uploadName = arg(w, 2).replace('\\', '/').replaceFirst("^/+", "");
      uploadSize = Integer.parseInt(arg(w, 3));
      upload = new java.io.ByteArrayOutputStream();
      return "OK";
    }
    if (cmd.equals("DATA") && upload != null)
    {
      upload.write(Base64.getDecoder().decode(arg(w, 2)));
      return "OK";
    }
    if (cmd.equals("END") && upload != null)
    {
      byte[] data = upload.toByteArray();
      upload = null;
      if (data.length != uploadSize) return "ERR size mismatch";
      if ((usedBytes(fs) + data.length + 1023) / 1024 > flashKB) return "ERR flash full";
      File f = new File(fs, uploadName);
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), data);
      return "OK";
    }
    return "ERR unknown command";
  }

  private static String arg(String[] w, int i) throws IOException
  {
    if (i >= w.length || w[i].equals("-")) return "";
    return URLDecoder.decode(w[i], "UTF-8");
  }

  /** Deletes the files that match a pattern such as "fonts/*". */
  private void delete(String pattern) throws IOException
  {
    PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
    for (File f : files(fs))
      if (m.matches(fs.toPath().relativize(f.toPath()))) f.delete();
  }

  /** A restart puts the staged "*.stage" files in place under their final names. */
  private void restart()
  {
    for (File f : files(fs))
      if (f.getName().endsWith(".stage"))
      {
        File target = new File(f.getParentFile(), f.getName().substring(0, f.getName().length() - 6));
        target.delete();
        f.renameTo(target);
      }
    session = false;
  }

  private static java.util.List<File> files(File dir)
  {
    java.util.List<File> list = new java.util.ArrayList<File>();
    File[] children = dir.listFiles();
    if (children != null)
      for (File c : children)
        if (c.isDirectory()) list.addAll(files(c)); else list.add(c);
    return list;
  }

  private static long usedBytes(File dir)
  {
    long n = 0;
    for (File f : files(dir)) n += f.length();
    return n;
  }

  final File fs;
  final String user, password;
  final long flashKB;
  boolean session;
  String uploadName;
  int uploadSize;
  java.io.ByteArrayOutputStream upload;
}
