package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The top bar, the full background, and the dimming under popups.
 */
public final class HudRenderer {

 private HudRenderer() {
  super();
 }

 public static void paint(final Graphics g) {
  g.setColor(0x7357b3);
  g.fillRect(0, 0, Screen.bounds.width, Context.layout.topBarHeight);
 }

 public static void drawBackground(final Graphics g) {
  paint(g);
  Renderer.paintBackground(g);
 }

 /**
  * Black lines over every other row of the screen.
  */
 public static void dimBackground(final Graphics g) {
  g.setColor(0x000000);
  for(int y = 0; y < Screen.bounds.height; y += 2) {
   g.drawLine(0, y, Screen.bounds.width, y);
  }
 }
}
