package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The plain background below the top bar.
 */
public final class Renderer {

 public static void paintBackground(final Graphics g) {
  final int top = Context.layout.topBarHeight;
  g.setColor(0x20304a);
  g.fillRect(0, top, Screen.bounds.width, Screen.bounds.height - top);
 }
}
