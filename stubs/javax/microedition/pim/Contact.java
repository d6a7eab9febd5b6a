// Stand-in for JSR-75 javax.microedition.pim.Contact (name and phone fields only).
package javax.microedition.pim;

public interface Contact extends PIMItem {

 int FORMATTED_NAME = 105;
 int TEL            = 115;
}
