// Stand-in for JSR-75 javax.microedition.pim.PIMList (read-only subset).
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

 // All items of the list
 Enumeration items() throws PIMException;

 void close() throws PIMException;
}
