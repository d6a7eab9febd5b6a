// Stand-in for JSR-75 javax.microedition.pim.PIMItem (read-only subset).
package javax.microedition.pim;

public interface PIMItem {

 // Number of values held in a field; 0 when none
 int countValues(int field);

 String getString(int field, int index);
}
