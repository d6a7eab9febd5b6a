package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The top bar, the full background, and the dimming under popups.
 */
public final class HudRenderer {

 private static int[] shade = null;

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
  * Half-transparent black over the whole screen.
  */
 public static void dimBackground(final Graphics g) {
  final int w = Screen.bounds.width;
  if(shade == null || shade.length != w) {
   shade = new int[w];
   for(int i = 0; i < w; i++) {
    shade[i] = 0x80000000;
   }
  }
  for(int y = 0; y < Screen.bounds.height; y++) {
   g.drawRGB(shade, 0, w, 0, y, w, 1, true);
  }
 }
}
