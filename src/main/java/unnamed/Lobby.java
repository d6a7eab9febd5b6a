package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The sign-in step of online play: the server gives a new user an id and a name.
 */
public final class Lobby {

 private int         status = Constants.SIGNING_IN;
 private WrappedText text   = null;

 public final void reset() {
  status = Constants.SIGNING_IN;
  text   = null;
 }

 /**
  * Signs in; on success the user id is set and saved.
  */
 public final void refresh() {
  try {
   final String answer       = new String(Storage.request("/signin", null), "UTF-8");
   final int split           = answer.indexOf('\n');
   Achievements.userIds[0]   = Integer.parseInt(answer.substring(0, split).trim());
   Achievements.userNames[0] = answer.substring(split + 1).trim();
   Context.profile.save();
  } catch(IOException e) {
   status = Constants.CONNECTION_LOST;
  }
  text = null;
 }

 public final void paint(final Graphics g) {
  if(text == null) {
   text = new WrappedText(status);
  }
  text.draw(g, 0, (Screen.bounds.height - text.getHeight()) >> 1, 0);
 }
}
