/*
 * Text renderer backed by the platform's small plain monospace font. It turns strings into short
 * code arrays, measures ranges and draws them in white, treating '^' as a line break and '&'
 * followed by a digit as an inline image whose frame is that digit. Line height and space width
 * are read from the font at construction, and the first instance built is the one getInstance
 * returns afterwards. measureRange and drawRange take inclusive first and last indices, as
 * WrappedText's line table supplies them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontTextRenderer extends TextRenderer {

 private static FontTextRenderer instance = null;
 private Font                    font     = null;

 public FontTextRenderer() {
  super();
  font       = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);
  lineHeight = (short)font.getHeight();
  spaceWidth = (short)font.charWidth(' ');
  if(instance == null) {
   instance = this;
  }
 }

 static FontTextRenderer getInstance() {
  if(instance == null) {
   return new FontTextRenderer();
  }
  return instance;
 }

 public final short[] encodeChars(final short[] chars) {
  // With encodingMode 1 the codes pass through unchanged; otherwise they go through Encoder and
  // back through toShortArray, so they are also normalized.
  if(encodingMode == 1) {
   return chars;
  }
  return toShortArray(Encoder.getInstance().encode(chars));
 }

 public final boolean isImageMark(final short chr) {
  if(chr == 38) {
   return true;
  } else {
   return false;
  }
 }

 public final boolean isNewline(final short chr) {
  if(chr == 94) {
   return true;
  } else {
   return false;
  }
 }

 public final boolean isSpace(final short chr) {
  if(chr == 32) {
   return true;
  } else {
   return false;
  }
 }

 public final short measureRange(final short[] chars, final int first,
                                 final int last) {
  short length = 0;
  for(int i = first; i <= last; i++) {
   char chr = (char)chars[i];
   short next = 0;
   // A space or '^' measures one space width, an image mark and its frame digit nothing. Every
   // other code uses the font width.
   if(chr == ' ' || chr == '^' || chr == '&') {
    if(chr == '&') {
     // Stepping i skips the frame digit so it adds no width.
     i++;
     next = 0;
     // Custom image
    } else {
     next = spaceWidth;
    }
   } else {
    next = (short)(font.charWidth(chr));
   }
   length += next;
  }
  return length;
 }

 /**
  * Unlike measureRange, '^' counts zero here and '&' falls through to the font width.
  */
 public final int charWidth(final short chr) {
  if(chr == 32) {
   return spaceWidth;
  } else if(chr == 94) {
   return 0;
  } else {
   return font.charWidth((char)chr);
  }
 }

 public final short[] toShortArray(final String text) {
  String newText = TextRenderer.normalize(text);
  final short[] chars = new short[newText.length()];
  final int charsNumber = chars.length;
  for(int j = 0; j < charsNumber; j++) {
   chars[j] = (short)newText.charAt(j);
  }
  return chars;
 }

 public final String toText(final short[] chars) {
  final StringBuffer buffer = new StringBuffer(chars.length);
  for(int s = 0; s < chars.length; s++) {
   char chr = (char)chars[s];
   // Each '^' becomes '\n'; every other code is cast back to char unchanged.
   if(chr == '^') {
    buffer.append('\n');
   } else {
    buffer.append(chr);
   }
  }
  return buffer.toString();
 }

 public final void drawRange(final Graphics g, int x, final int y,
                             final short[] text, final Sprite indent,
                             final Rect indentRect, final int first, final int last) {
  int penX = x;
  g.setFont(font);
  g.setColor(0xffffff);
  // String scanning
  StringBuffer word = new StringBuffer();
  for(int i = first; i <= last; i++) {
   final char chr = (char)text[i];
   int next = 0;
   // Characters collect into one string drawn at x. At '&' the pending string is drawn, x jumps past
   // the image at the pen, and the next digit selects the frame ('3' - 48 = 3).
   if(chr != '^' && chr != '&') {
    word.append(chr);
    next = font.charWidth(chr);
   } else if(chr == '&') {
    // Custom image
    g.drawString(word.toString(), x, y, 0);
    x = penX + indentRect.width;
    word.delete(0, word.length());
    i++;
    // Draw indent
    indent.frame    = text[i] - 48;
    indent.bounds.x = penX;
    // Images taller than a line align their bottom with the line's bottom; shorter ones are
    // centred, e.g. lineHeight 12 and height 8 gives y + 2.
    if(indentRect.height > lineHeight) {
     indent.bounds.y = y + lineHeight - indentRect.height;
    } else {
     indent.bounds.y = y + ((lineHeight - indentRect.height) >> 1);
    }
    indent.draw(g);
    // Adjust next word
    next = indentRect.width;
   }
   penX += next;
  }
  // Flushes the run left after the last image, or the whole range if there was none.
  g.drawString(word.toString(), x, y, 0);
 }

 public final void release() {
  font = null;
 }
}
