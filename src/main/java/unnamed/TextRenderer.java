package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws text held as renderer codes.
 */
public abstract class TextRenderer {

 public short lineHeight   = 0;
 public short spaceWidth   = 0;
 /** 1: codes are drawn as they are; any other value passes them through Encoder. */
 public int   encodingMode = 0;

 public abstract short[] encodeChars(final short[] chars);

 public abstract boolean isImageMark(final short chr);

 public abstract boolean isNewline(final short chr);

 public abstract boolean isSpace(final short chr);

 public abstract short measureRange(final short[] chars, final int first, final int last);

 public abstract int charWidth(final short chr);

 public abstract short[] toShortArray(final String text);

 public abstract String toText(final short[] chars);

 public abstract void drawRange(final Graphics g, int x, final int y, final short[] text,
                                final Sprite indent, final Rect indentRect,
                                final int first, final int last);

 public abstract void release();

 /**
  * Newlines become '^' (94); tabs become spaces; other control codes are dropped.
  */
 public static String normalize(final String text) {
  final StringBuffer buffer = new StringBuffer(text.length());
  for(int i = 0; i < text.length(); i++) {
   final char chr = text.charAt(i);
   if(chr == '\n') {
    buffer.append('^');
   } else if(chr == '\t') {
    buffer.append(' ');
   } else if(chr >= 32) {
    buffer.append(chr);
   }
  }
  return buffer.toString();
 }
}
