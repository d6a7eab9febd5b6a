package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays a bundled sound, quietly doing nothing where the phone cannot.
 */
public final class Sound {

 private static final String[] FILES = {"/match.wav"};

 private Sound() {
  super();
 }

 public static void play(final int id, final int loops) {
  try {
   final InputStream in = Sound.class.getResourceAsStream(FILES[id]);
   final Player player  = Manager.createPlayer(in, "audio/x-wav");
   player.setLoopCount(loops);
   player.start();
  } catch(Throwable e) {
   // No sound on this phone.
  }
 }
}
