package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The soft key labels at the bottom of a phone without a pointer. The left and right soft keys
 * and fire (the center key) send their values to the listener.
 */
public final class SoftKeyBar extends Widget {

 private Listener      listener = null;
 private WrappedText[] labels   = new WrappedText[3];
 private int[]         values   = {-1, -1, -1};

 public SoftKeyBar(final Listener listener) {
  super();
  this.listener = listener;
 }

 public static int barHeight() {
  return Util.textRenderer.lineHeight + 4;
 }

 public final void setLeft(final WrappedText label, final int value) {
  labels[0] = label;
  values[0] = value;
 }

 public final void setRight(final WrappedText label, final int value) {
  labels[1] = label;
  values[1] = value;
 }

 public final void setCenter(final WrappedText label, final int value) {
  labels[2] = label;
  values[2] = value;
 }

 /**
  * Hands a pending soft key or fire press to its value.
  */
 public final void reset() {
  int value         = -1;
  if(InputState.softLeft) {
   value            = values[0];
  } else if(InputState.softRight) {
   value            = values[1];
  } else if(InputState.firePressed) {
   value            = values[2];
  } else {
   return;
  }
  InputState.releaseKeys();
  if(value != -1) {
   listener.handleEvent(this, value);
  }
 }

 public final void update(final long elapsed) {
  reset();
 }

 protected final void paint(final Graphics g) {
  final int h = barHeight();
  final int y = Screen.bounds.height - h;
  g.setColor(0x000000);
  g.fillRect(0, y, Screen.bounds.width, h);
  if(labels[0] != null) {
   labels[0].drawLines(g, 2, y + 2, 0, 0, 1);
  }
  if(labels[1] != null) {
   labels[1].drawLines(g, Screen.bounds.width - 2 - labels[1].getLineWidth(0), y + 2, 0, 0, 1);
  }
  if(labels[2] != null) {
   labels[2].drawLines(g, (Screen.bounds.width - labels[2].getLineWidth(0)) >> 1, y + 2, 0, 0, 1);
  }
 }
}
