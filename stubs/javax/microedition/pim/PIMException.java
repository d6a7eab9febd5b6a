// Stand-in for JSR-75 javax.microedition.pim.PIMException.
package javax.microedition.pim;

/**
 * Keeps no reason code, unlike JSR-75, whose PIMException also has getReason() and a constructor
 * taking a reason.
 */
public class PIMException extends Exception {

 public PIMException() {
  super();
 }

 public PIMException(final String message) {
  super(message);
 }
}
