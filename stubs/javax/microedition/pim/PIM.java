// Stand-in for JSR-75 javax.microedition.pim.PIM: reads contacts from a plain text file.
package javax.microedition.pim;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {

 public static final int     CONTACT_LIST = 1;
 public static final int     READ_ONLY    = 1;

 private static final String FILE_KEY     = "pim.contacts";
 private static final String FILE_DEFAULT = "stubs/contacts.txt";

 private static PIM          instance     = null;

 protected PIM() {
 }

 public static synchronized PIM getInstance() {
  if(instance == null) {
   instance = new PIM();
  }
  return instance;
 }

 // Reads the whole contacts file now; the list is a snapshot
 public PIMList openPIMList(final int pimListType, final int mode) throws PIMException {
  if(pimListType != CONTACT_LIST) {
   throw new PIMException("only contact lists");
  }
  // Only read-only contact lists open in this stub; JSR-75 also defines read-write and write-only
  // modes and event and to-do lists, where the device supports them.
  if(mode != READ_ONLY) {
   throw new PIMException("only read-only lists");
  }
  // Contacts come from a text file here, not from the device's address book as in JSR-75, and each
  // call reads that file again.
  String path = System.getProperty(FILE_KEY);
  if(path == null || path.length() == 0) {
   path = FILE_DEFAULT;
  }
  final Vector items = new Vector();
  Reader in = null;
  try {
   in = new InputStreamReader(new FileInputStream(path), "UTF-8");
   final StringBuffer line = new StringBuffer();
   int c;
   do {
    c = in.read();
    if(c == -1 || c == '\n') {
     addContact(items, line.toString());
     line.setLength(0);
    } else if(c != '\r' && c != 0xFEFF) { // drop CR and a BOM
     line.append((char)c);
    }
   } while(c != -1);
  } catch(IOException e) {
   throw new PIMException("cannot read " + path + ": " + e.getMessage());
  } finally {
   if(in != null) {
    try {
     in.close();
    } catch(IOException e) {
     // Already read
    }
   }
  }
  return new Contacts(items);
 }

 // "Name: number, number, ..." ; blank lines skipped
 private static void addContact(final Vector items, final String line) {
  final int colon = line.indexOf(':');
  final String name = (colon < 0 ? line : line.substring(0, colon)).trim();
  if(name.length() == 0) {
   return;
  }
  final Vector tel = new Vector();
  int start = colon + 1;
  while(colon >= 0 && start <= line.length()) {
   int end = line.indexOf(',', start);
   if(end < 0) {
    end = line.length();
   }
   final String number = line.substring(start, end).trim();
   if(number.length() > 0) {
    tel.addElement(number);
   }
   start = end + 1;
  }
  final String[] numbers = new String[tel.size()];
  tel.copyInto(numbers);
  items.addElement(new Entry(name, numbers));
 }

 // The list read from the file
 private static final class Contacts implements ContactList {
  private final Vector items;
  private boolean      closed = false;

  Contacts(final Vector items) {
   this.items = items;
  }

  public Enumeration items() throws PIMException {
   if(closed) {
    throw new PIMException("list is closed");
   }
   return items.elements();
  }

  public void close() throws PIMException {
   if(closed) {
    throw new PIMException("list is closed");
   }
   closed = true;
  }
 }

 // One contact: a name and its numbers
 private static final class Entry implements Contact {
  private final String   name;
  private final String[] numbers;

  Entry(final String name, final String[] numbers) {
   this.name = name;
   this.numbers = numbers;
  }

  public int countValues(final int field) {
   if(field == FORMATTED_NAME) {
    return 1;
   }
   return field == TEL ? numbers.length : 0;
  }

  public String getString(final int field, final int index) {
   if(field != FORMATTED_NAME && field != TEL) {
    throw new IllegalArgumentException("field " + field);
   }
   if(index < 0 || index >= countValues(field)) {
    throw new IndexOutOfBoundsException("index " + index);
   }
   return field == FORMATTED_NAME ? name : numbers[index];
  }
 }
}
