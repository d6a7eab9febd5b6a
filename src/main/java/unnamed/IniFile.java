package unnamed;

import java.util.Hashtable;

/**
 * Settings from a text resource: one "key<separator>value" a line, both trimmed.
 */
public final class IniFile {

 private Hashtable entries = new Hashtable();

 public static IniFile load(final String resource, final char separator) {
  final IniFile ini  = new IniFile();
  final String[] lines = Util.split(Util.readText("/" + resource), '\n', true);
  for(int i = 0; i < lines.length; i++) {
   final int split = lines[i].indexOf(separator);
   if(split > 0) {
    ini.entries.put(lines[i].substring(0, split).trim(), lines[i].substring(split + 1).trim());
   }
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
