package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
  * The parts of text between separators; with skipEmpty, empty parts are left out.
  */
 public static String[] split(final String text, final char separator, final boolean skipEmpty) {
  final Vector parts = new Vector();
  int start = 0;
  while(start <= text.length()) {
   int end = text.indexOf(separator, start);
   if(end < 0) {
    end = text.length();
   }
   if(end > start || !skipEmpty) {
    parts.addElement(text.substring(start, end));
   }
   start = end + 1;
  }
  final String[] result = new String[parts.size()];
  parts.copyInto(result);
  return result;
 }

 /**
  * Fills tables from /strings.txt, one string a line.
  */
 public static void loadStrings() {
  final String[] lines = split(readText("/strings.txt"), '\n', false);
  tables = new short[lines.length][];
  for(int i = 0; i < lines.length; i++) {
   tables[i] = new short[lines[i].length()];
   for(int j = 0; j < tables[i].length; j++) {
    tables[i][j] = (short)lines[i].charAt(j);
   }
  }
 }

 /**
  * Replaces the one record of a record store.
  */
 public static void writeRecord(final String name, final byte[] data) throws RecordStoreException {
  deleteRecord(name);
  final RecordStore store = RecordStore.openRecordStore(name, true);
  store.addRecord(data, 0, data.length);
  store.closeRecordStore();
 }

 /**
  * The one record of a record store; RecordStoreNotFoundException when there is none.
  */
 public static byte[] readRecord(final String name) throws RecordStoreException {
  final RecordStore store = RecordStore.openRecordStore(name, false);
  final byte[] data       = store.getRecord(1);
  store.closeRecordStore();
  return data;
 }

 public static void deleteRecord(final String name) {
  try {
   RecordStore.deleteRecordStore(name);
  } catch(RecordStoreException e) {
   // There was none.
  }
 }
}
