package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

/**
 * Shared state of every screen: the frame time, random numbers, the text renderer and the string
 * table.
 */
public final class Util {

 /** Milliseconds, set at the start of each frame. */
 public static long         currentTime  = 0L;
 public static Random       random       = new Random();
 public static TextRenderer textRenderer = null;
 /** The string table: the codes of each string, one entry per line of /strings.txt. */
 public static short[][]    tables       = null;

 private Util() {
  super();
 }

 /**
  * A fresh copy of the sheet starts with no animation and no mirroring.
  */
 public static void prepareSprite(final Sprite sprite) {
  sprite.setAnimation(-1);
  sprite.transform = 0;
 }

 /**
  * A UTF-8 resource as text.
  */
 public static String readText(final String name) {
  final InputStream in = Util.class.getResourceAsStream(name);
  if(in == null) {
   throw new RuntimeException("Missing resource " + name);
  }
  final StringBuffer buffer = new StringBuffer();
  try {
   final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
   int chr;
   while((chr = reader.read()) != -1) {
    buffer.append((char)chr);
   }
   reader.close();
  } catch(IOException e) {
   throw new RuntimeException("Reading " + name + ": " + e);
  }
  return buffer.toString();
 }

 /**
  * Fills tables from /strings.txt, one string a line.
  */
 public static void loadStrings() {
  final String text  = readText("/strings.txt");
  final Vector lines = new Vector();
  int start = 0;
  while(start < text.length()) {
   int end = text.indexOf('\n', start);
   if(end < 0) {
    end = text.length();
   }
   final String line     = text.substring(start, end);
   final short[] codes   = new short[line.length()];
   for(int i = 0; i < codes.length; i++) {
    codes[i] = (short)line.charAt(i);
   }
   lines.addElement(codes);
   start = end + 1;
  }
  tables = new short[lines.size()][];
  lines.copyInto(tables);
 }
}
