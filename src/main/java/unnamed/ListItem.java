package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A choosable entry of a picked list, shown on at most lineCount lines, with a sprite frame in
 * front of it unless iconFrame is -1.
 */
public final class ListItem extends ActionItem {

 private int lineCount = 1;
 private int iconFrame = -1;

 public ListItem(final WrappedText label, final int lineCount, final int iconFrame,
                 final WrappedText actionLabel, final int event) {
  super(label, actionLabel, event);
  this.lineCount = lineCount;
  this.iconFrame = iconFrame;
 }

 public final int getHeight() {
  return label.lineHeight(0, Math.min(lineCount, label.lines.length) - 1) + 4;
 }

 public final void draw(final Graphics g, final int x, final int y, final int width) {
  int left = x;
  if(iconFrame != -1) {
   Context.sprites.frame      = iconFrame;
   Context.sprites.transform  = 0;
   Context.sprites.position.x = x;
   Context.sprites.position.y = y + 2;
   Context.sprites.paint(g);
   left += Context.sprites.frameSize(iconFrame).width + 2;
  }
  label.drawLines(g, left, y + 2, 0, Math.min(lineCount, label.lines.length) - 1, 1);
 }
}
