/*
 * Touch button that draws one sprite frame at a settable position. A touch inside its bounds marks
 * it pressed and adds a highlight, and after 150 ms of summed update time it reports its value to
 * the listener and re-arms. paint rewrites the sprite's frame, transform and position on every
 * call, so the same sprite can be drawn elsewhere between calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BlinkingCursor extends Widget {

 private Sprite   sprite    = null;
 private int      index     = 0;
 private Listener listener  = null;
 private int      value     = -1;
 public Rect      bounds    = null;
 private boolean  pressed   = false;
 private long     pressTime = 0L;

 public BlinkingCursor(final Sprite sprite, final int index,
                       final Listener listener, final int value) {
  super();
  this.sprite   = sprite;
  this.index    = index;
  this.listener = listener;
  this.value    = value;
  // bounds starts as the size of the chosen frame; setPosition later writes only x and y into it.
  bounds        = sprite.frameSize(index);
 }

 public final void setPosition(final int x, final int y) {
  bounds.x = x;
  bounds.y = y;
 }

 public final void update(final long elapsed) {
  if(pressed) {
   pressTime    += elapsed;
   // Time starts counting on the update after the press, e.g. three 50 ms updates fire on the
   // third.
   if(pressTime >= 150L) {
    // Press delay elapsed
    pressed      = false;
    pressTime    = 0L;
    listener.handleEvent(this, value);
    return;
   }
  } else {
   // Screen touch
   if(Screen.touchMode && InputState.touch.pressed &&
      Collision.overlaps(InputState.touch.position, bounds)) {
    if(!pressed) {
     pressed     = true;
    }
    InputState.touch.consume();
   }
  }
 }

 public final void paint(final Graphics g) {
  sprite.frame        = index;
  sprite.transform    = 0;
  sprite.bounds.x     = bounds.x;
  sprite.bounds.y     = bounds.y;
  sprite.draw(g);
  // Pressed highlight
  if(pressed) {
   Highlighter.draw(g, 1, bounds.x, bounds.y, bounds.width, bounds.height);
  }
 }
}
