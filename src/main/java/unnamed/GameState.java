package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A full screen of the program. Only one runs at a time; when it sets finished the main menu
 * comes back.
 */
public abstract class GameState {

 /** The running screen, or null when the main menu shows. */
 public static GameState current  = null;

 public int              state    = 0;
 public boolean          finished = false;

 /**
  * Makes this the running screen, showing view n.
  */
 public void switchTo(final int view) {
  finished = false;
  setView(view);
  InputState.resetInput();
  current  = this;
 }

 public void setView(final int view) {
  state = view;
 }

 protected abstract void update(final long elapsed);

 protected abstract void paint(final Graphics g);
}
