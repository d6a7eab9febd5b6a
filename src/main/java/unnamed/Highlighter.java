package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Boxes drawn around text and buttons. Style 0: a framed panel; 1: a pressed outline; 2: the
 * selected item.
 */
public final class Highlighter {

 private Highlighter() {
  super();
 }

 public static void draw(final Graphics g, final int style, final int x, final int y,
                         final int w, final int h) {
  if(style == 0) {
   g.setColor(0x1c2c5a);
   g.fillRect(x, y, w, h);
   g.setColor(0xffffff);
   g.drawRect(x, y, w - 1, h - 1);
   g.drawRect(x + 2, y + 2, w - 5, h - 5);
  } else if(style == 1) {
   g.setColor(0xffe000);
   g.drawRect(x, y, w - 1, h - 1);
   g.drawRect(x + 1, y + 1, w - 3, h - 3);
  } else {
   g.setColor(0x3a64c8);
   g.fillRect(x, y, w, h);
  }
 }
}
