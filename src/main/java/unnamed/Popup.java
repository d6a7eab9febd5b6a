/*
 * A modal box that maps one input to one of two values. setTitle wraps the title and centres the
 * box on the screen, and setLeft and setRight attach labels and values. On a matching input,
 * update clears all input and hands the chosen value to the listener. A value of -1 means that
 * side has no choice: the press is still consumed, but no event is sent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A framed box with a title and up to two choices. The left choice answers the left soft key,
 * fire or a tap on its half; the right one the right soft key or a tap on its half.
 */
public final class Popup extends Widget {

 private Listener    listener   = null;
 private int         style      = 0;
 private WrappedText title      = null;
 private WrappedText left       = null;
 private WrappedText right      = null;
 private int         leftValue  = -1;
 private int         rightValue = -1;
 private Rect        box        = new Rect();

 public Popup(final Listener listener, final int style) {
  super();
  this.listener = listener;
  this.style    = style;
  // A placeholder title sizes the box at once; callers such as SceneManager.showMessage replace it
  // with setTitle.
  setTitle(new WrappedText(-1));
 }

 public final void setTitle(final WrappedText title) {
  final int line = Util.textRenderer.lineHeight;
  this.title     = title;
  // The box width leaves four margins on each side, and the title wraps 12 pixels narrower for 6
  // pixels of padding. The height is the title, one line for the choices and 20 pixels. Example:
  // screen 240 and margin 2 give width 224 and x = 8.
  box.width      = Screen.bounds.width - 8 * Context.layout.margin;
  title.wrap(box.width - 12);
  box.height     = title.getHeight() + line + 20;
  box.x          = (Screen.bounds.width - box.width) >> 1;
  box.y          = (Screen.bounds.height - box.height) >> 1;
 }

 public final void setLeft(final WrappedText label, final int value) {
  left      = label;
  leftValue = value;
 }

 public final void setRight(final WrappedText label, final int value) {
  right      = label;
  rightValue = value;
 }

 public final void update(final long elapsed) {
  int value = -1;
  // Order of precedence: left soft key or fire, then right soft key, then a tap inside the box. A
  // tap left of the box's middle (box.x + width/2) picks the left value.
  if(InputState.softLeft || InputState.firePressed) {
   value    = leftValue;
  } else if(InputState.softRight) {
   value    = rightValue;
  } else if(InputState.touch.pressed && Collision.overlaps(InputState.touch.position, box)) {
   value    = InputState.touch.position.x < box.x + (box.width >> 1) ? leftValue : rightValue;
  } else {
   // With no matching input, nothing is consumed.
   return;
  }
  // Input is cleared before the listener runs, so the press can't be read again by whatever the
  // listener shows next.
  InputState.resetInput();
  if(value != -1) {
   listener.handleEvent(this, value);
  }
 }

 protected final void paint(final Graphics g) {
  Highlighter.draw(g, style, box.x, box.y, box.width, box.height);
  title.draw(g, box.x + 6, box.y + 6, 0);
  final int y = box.y + box.height - Util.textRenderer.lineHeight - 6;
  if(left != null) {
   left.drawLines(g, box.x + 6, y, 0, 0, 1);
  }
  if(right != null) {
   // The right label is right-aligned using the width of its first line.
   right.drawLines(g, box.x + box.width - 6 - right.getLineWidth(0), y, 0, 0, 1);
  }
 }
}
