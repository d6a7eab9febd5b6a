package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something on screen that is updated each frame and drawn.
 */
public abstract class Widget {

 public abstract void update(final long elapsed);

 protected abstract void paint(final Graphics g);

 public void draw(final Graphics g) {
  paint(g);
 }
}
