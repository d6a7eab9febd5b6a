package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * What the start loads once and every screen shares.
 */
public final class Context {

 /** The running MIDlet. */
 public static MIDlet    midlet    = null;
 public static Sprite    sprites   = null;
 public static Layout    layout    = new Layout();
 public static Resources resources = new Resources();
 public static Lobby     lobby     = new Lobby();
 public static Profile   profile   = new Profile();

 private Context() {
  super();
 }

 public static WrappedText getString(final int index) {
  return new WrappedText(index);
 }
}
