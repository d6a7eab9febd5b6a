package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An item of a SceneManager list. A plain Scene is text only; its subclasses can be chosen, which
 * sends their event.
 */
public class Scene {

 public WrappedText label = null;
 public int         event = -1;

 public Scene(final WrappedText label, final int event) {
  super();
  this.label = label;
  this.event = event;
 }

 public boolean isChoosable() {
  return false;
 }

 /**
  * Chosen from the list: sends the event with this item as source.
  */
 public void choose(final Listener listener) {
  listener.handleEvent(this, event);
 }

 public void layout(final int width) {
  label.wrap(width);
 }

 public int getHeight() {
  return label.getHeight() + 4;
 }

 public void draw(final Graphics g, final int x, final int y, final int width) {
  label.draw(g, x, y + 2, 1);
 }
}
