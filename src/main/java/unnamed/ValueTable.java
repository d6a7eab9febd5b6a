package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * A growing table of keys and values, each stored as bytes (type 1) or objects (type 5).
 */
public final class ValueTable {

 public byte   keyType   = 1;
 public byte   valueType = 1;
 public int    size      = 0;
 /** The next free key for tables that number their entries. */
 public int    nextKey   = 0;
 /** The value array: byte[] for type 1, Object[] for type 5. */
 public Object values    = null;
 private Object keys     = null;

 public ValueTable(final byte keyType, final byte valueType, final int capacity) {
  this.keyType   = keyType;
  this.valueType = valueType;
  keys           = array(keyType, capacity);
  values         = array(valueType, capacity);
 }

 private static Object array(final byte type, final int capacity) {
  if(type == 1) {
   return new byte[capacity];
  }
  return new Object[capacity];
 }

 private static Object grow(final Object array, final byte type, final int size) {
  final Object bigger = array(type, size * 2 + 1);
  System.arraycopy(array, 0, bigger, 0, size);
  return bigger;
 }

 // The entry of the key, added at the end when new.
 private int slot(final int key, final Object objectKey) {
  int index = keyType == 1 ? indexOf(key) : indexOf(objectKey);
  if(index == -1) {
   if(size == (keyType == 1 ? ((byte[])keys).length : ((Object[])keys).length)) {
    keys   = grow(keys, keyType, size);
    values = grow(values, valueType, size);
   }
   index   = size++;
   if(keyType == 1) {
    ((byte[])keys)[index]   = (byte)key;
   } else {
    ((Object[])keys)[index] = objectKey;
   }
  }
  return index;
 }

 public final ValueTable put(final int key, final int value) {
  ((byte[])values)[slot(key, null)] = (byte)value;
  return this;
 }

 public final ValueTable put(final int key, final Object value) {
  ((Object[])values)[slot(key, null)] = value;
  return this;
 }

 public final ValueTable put(final Object key, final Object value) {
  ((Object[])values)[slot(0, key)] = value;
  return this;
 }

 public final int indexOf(final int key) {
  for(int i = 0; i < size; i++) {
   if(((byte[])keys)[i] == (byte)key) {
    return i;
   }
  }
  return -1;
 }

 public final int indexOf(final Object key) {
  for(int i = 0; i < size; i++) {
   if(((Object[])keys)[i].equals(key)) {
    return i;
   }
  }
  return -1;
 }

 /**
  * The object value of the key, or null.
  */
 public final Object lookup(final Object key) {
  final int index = indexOf(key);
  return index == -1 ? null : ((Object[])values)[index];
 }

 public final Object[] values() {
  final Object[] result = new Object[size];
  System.arraycopy(values, 0, result, 0, size);
  return result;
 }

 public final Object[] keys() {
  final Object[] result = new Object[size];
  System.arraycopy(keys, 0, result, 0, size);
  return result;
 }

 public final void clear() {
  size    = 0;
  nextKey = 0;
 }

 /**
  * The phone's contacts, names to String[] numbers, or null where they cannot be read.
  */
 public static ValueTable current() {
  try {
   final ContactList list = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST,
                                                                       PIM.READ_ONLY);
   final ValueTable table = new ValueTable((byte)5, (byte)5, 20);
   final Enumeration items = list.items();
   while(items.hasMoreElements()) {
    final Contact contact  = (Contact)items.nextElement();
    final String[] numbers = new String[contact.countValues(Contact.TEL)];
    for(int i = 0; i < numbers.length; i++) {
     numbers[i] = contact.getString(Contact.TEL, i);
    }
    if(contact.countValues(Contact.FORMATTED_NAME) > 0 && numbers.length > 0) {
     table.put(contact.getString(Contact.FORMATTED_NAME, 0), numbers);
    }
   }
   list.close();
   return table;
  } catch(Throwable e) {
   // No PIM on this phone, or no access to it.
   return null;
  }
 }
}
