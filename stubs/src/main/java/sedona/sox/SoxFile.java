/*
 * Stand-in for the Sedona client library's file source for uploads (the library is not served
 * by any registry).
 */
package sedona.sox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SoxFile
{
  public static SoxFile make(File file) { return new SoxFile(file); }

  private SoxFile(File file) { this.file = file; }

  byte[] read() throws IOException { return Files.readAllBytes(file.toPath()); }

  final File file;
}
