package unnamed;

import java.util.Hashtable;

/**
 * Settings from a text resource: one "key<separator>value" a line, both trimmed.
 */
public final class IniFile {

 private Hashtable entries = new Hashtable();

 public static IniFile load(final String resource, final char separator) {
  final IniFile ini  = new IniFile();
  final String text  = Util.readText("/" + resource);
  int start = 0;
  while(start < text.length()) {
   int end = text.indexOf('\n', start);
   if(end < 0) {
    end = text.length();
   }
   final String line = text.substring(start, end);
   final int split   = line.indexOf(separator);
   if(split > 0) {
    ini.entries.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
   }
   start = end + 1;
  }
  return ini;
 }

 /**
  * The value of the key, or null.
  */
 public final String get(final String key) {
  return (String)entries.get(key);
 }
}
