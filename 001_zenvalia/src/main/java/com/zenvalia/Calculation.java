/*
 * Static helpers that read a file's length in bytes and turn a byte count into a short string with
 * at most two decimals and a unit suffix.
 */
package com.zenvalia;

import java.io.File;
import java.text.DecimalFormat;

public class Calculation {
	public static String calculateFileSize(String fileName){
		File file = new File(fileName);
		// File.length returns 0 for a missing file, so a missing file yields "0 byte\n" and not an
		// error.
		return Calculation.bytesToHuman(file.length());
	}
	
	public static long calculateByte(String fileName){
		File file = new File(fileName);
		return file.length();
	}
	
	public static String floatForm (double d)
	  {
	      // The "#.##" pattern drops trailing zeros, so 1536/1024 prints "1.5" and 2048/1024
	      // prints "2".
	      return new DecimalFormat("#.##").format(d);
	  }
	 
	public static long KBToByte(long size){
		return size*1024;
	}
	
	public static String bytesToHuman (long size)
	  {
	      long Kb = 1  * 1024;
	      long Mb = Kb * 1024;
	      long Gb = Mb * 1024;
	      long Tb = Gb * 1024;
	      long Pb = Tb * 1024;
	      long Eb = Pb * 1024;
	 
	      // Each branch divides by the matching power of 1024 and appends a newline. For example,
	      // 1536 gives "1.5 Kb\n". Negative sizes also take this first branch.
	      if (size <  Kb)                 return floatForm(        size     ) + " byte\n";
	      if (size >= Kb && size < Mb)    return floatForm((double)size / Kb) + " Kb\n";
	      if (size >= Mb && size < Gb)    return floatForm((double)size / Mb) + " Mb\n";
	      if (size >= Gb && size < Tb)    return floatForm((double)size / Gb) + " Gb\n";
	      if (size >= Tb && size < Pb)    return floatForm((double)size / Tb) + " Tb\n";
	      if (size >= Pb && size < Eb)    return floatForm((double)size / Pb) + " Pb\n";
	      if (size >= Eb)                 return floatForm((double)size / Eb) + " Eb\n";
	 
	      return "???";
	  }
}
