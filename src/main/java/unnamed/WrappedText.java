/*
 * Holds a text as an array of renderer codes and splits it into lines no wider than a given width,
 * for drawing with alignment. wrap fills lines with one {first, last, pixel width} triple per line
 * using inclusive indices and sets height; init, setText and appendChars all call it after
 * changing the text. An '&' code with the digit after it is an image, measured as the indent
 * frame's width or two spaces when there is no indent sprite. drawLines hands each line's range to
 * the renderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WrappedText {

 /**
  * Rows are {first index, last index, width}; empty text keeps one row {0, 0, 0}.
  */
 public short[][]     lines         = null;

 private TextRenderer renderer      = null;
 private Sprite       indent        = null;
 private Rect         indentRect    = null;
 private short[]      text          = null;
 private int          width         = 0;
 private int          height        = 0;

 public WrappedText() {
  init(Util.textRenderer, new short[0], null, null);
 }

 public WrappedText(final int stringIndex) {
  if(stringIndex == -1) {
   init(Util.textRenderer, new short[0], null, null);
   return;
  }
  // -1 gives empty text; other values index Util.tables and go through encodeChars.
  init(Util.textRenderer, Util.textRenderer.encodeChars(Util.tables[stringIndex]), null, null);
 }

 public WrappedText(final String text) {
  String textString = text;
  if(textString == null) {
   textString = new String();
  }
  init(Util.textRenderer, Util.textRenderer.toShortArray(textString), null, null);
 }

 public WrappedText(final int stringIndex, final String spriteName,
                    final String animationName) {
  if(stringIndex == -1) {
   init(Util.textRenderer, new short[0], spriteName, animationName);
   return;
  }
  init(Util.textRenderer, Util.textRenderer.encodeChars(Util.tables[stringIndex]), spriteName, animationName);
 }

 public WrappedText(final String text, final String spriteName,
                    final String animationName) {
  String textString = text;
  if(textString == null) {
   textString = new String();
  }
  init(Util.textRenderer, Util.textRenderer.toShortArray(textString), spriteName, animationName);
 }

 public WrappedText(final TextRenderer renderer, final String text,
                    final String emptySpriteName, final String animationName) {
  String textString = text;
  if(textString == null) {
   textString = new String();
  }
  // This form uses the given renderer and never creates an indent sprite.
  init(renderer, renderer.toShortArray(textString), null, null);
 }

 private void init(final TextRenderer renderer, final short[] text,
                   final String spriteName, final String animationName) {
  this.renderer = renderer;
  this.text     = text;
  if(spriteName != null && animationName != null) {
   indent       = new Sprite(spriteName, animationName);
   // Frame 0's size stands for every image mark's width.
   indentRect   = indent.frameSize(0);
  }
  wrap(Screen.current.width);
 }

 public final void setText(final String text) {
  String textString = text;
  if(textString == null) {
   textString = new String();
  }
  this.text = renderer.toShortArray(textString);
  wrap(Screen.current.width);
 }

 public final void appendText(final String text) {
  appendChars(renderer.toShortArray(text));
 }

 public final void appendChars(final short[] chars) {
  short[] temp  = new short[text.length + chars.length];
  System.arraycopy(text, 0, temp, 0, text.length);
  System.arraycopy(chars, 0, temp, text.length, chars.length);
  text          = temp;
  // Re-wraps to the last width used, not the screen width.
  wrap(width);
 }

 public final void wrap(final int newWidth) {
  // Compute line wrapping
  int lineNum               = 0;
  int lineLength            = 0;
  boolean splitWord         = false;
  boolean lineDone          = false;
  short lineStart           = -1;
  short lineEnd             = -1;
  // Sanity check
  if(newWidth < renderer.spaceWidth) {
   throw new RuntimeException("To small width for resize text (" + newWidth + ").");
  }
  width                     = newWidth;
  lines                     = new short[][]{{0, 0, 0}};
  // Wrapping
  for(short cursor = 0; cursor < text.length; cursor++) {
   final short chr = text[cursor];
   if(lineStart == -1) {
    if(splitWord == false || !renderer.isSpace(chr)) {
     splitWord = false;
     lineStart = cursor;
     lineLength = 0;
    } else {
     continue;
    }
   }
   // '^' closes the line; lineEnd is the char before it unless that is a space or '^', and an
   // empty line falls back to lineStart.
   if(renderer.isNewline(chr)) {
    // Line is done
    if(cursor > 0 && !renderer.isNewline(text[cursor - 1]) &&
       !renderer.isSpace(text[cursor - 1])) {
     lineEnd = (short)(cursor - 1);
    }
    if(lineEnd == -1) {
     lineEnd = lineStart;
    }
    lineDone = true;
   } else {
    // Compute line width
    final boolean charIsIndent = renderer.isImageMark(chr);
    final boolean charIsSpace  = renderer.isSpace(chr);
    int charLength             = 0;
    if(charIsIndent) {
     // The cursor skips the frame digit after an image mark.
     cursor++;
     if(indent == null) {
      charLength = renderer.spaceWidth << 1;
     } else {
      // Indentation cache
      charLength = indentRect.width;
     }
    } else {
     charLength = renderer.charWidth(text[cursor]);
    }
    lineLength += charLength;
    // See if line wrap or not
    if(lineLength > newWidth) {
     // Line wrap
     lineDone = true;
     splitWord = true;
     if(lineEnd != -1 && !charIsSpace) {
      // Words split handling
      int remaining = 0;
      boolean newWord = false;
      int wordStart     = (lineEnd == -1 ? 0 : lineEnd + 1);
      for(int s = wordStart; s < text.length && remaining < newWidth; s++) {
       if(!newWord) {
        if(!renderer.isSpace(text[s])) {
         newWord = true;
        }
       } else if(renderer.isImageMark(text[s])) {
        s++;
        if(indent == null) {
         remaining += renderer.spaceWidth << 1;
        } else {
         // Indentation cache
         remaining += indentRect.width;
        }
       } else {
        if(renderer.isNewline(text[s]) || renderer.isSpace(text[s])) {
         break;
        } else {
         remaining += renderer.charWidth(text[s]);
        }
       }
      }
      // Check if next word is small enough to be fully on next line
      if(remaining > newWidth) {
       cursor--;
       if(charIsIndent) {
        cursor--;
       }
       lineEnd = cursor;
      } else {
       // Begin next line at the start of the current split word
       cursor = lineEnd;
      }
     } else {
      // Full line fit
      cursor--;
      // Cut white space in excess
      lineEnd = cursor;
     }
    } else {
     // Add character to line
     if(!charIsSpace && (cursor == text.length - 1 ||
                         (cursor < text.length - 1 && 
                          renderer.isSpace(text[cursor + 1])))) {
      lineEnd = cursor;
     }
    }
    // The final char closes the open line.
    if(cursor == text.length - 1 && lineStart != -1) {
     lineDone = true;
    }
   }
   if(lineDone) {
    // Line commit
    if(lineNum >= lines.length) {
     // Table grow
     resizeLines(lines.length + 10);
    }
    // Commit line
    lines[lineNum][0] = lineStart;
    lines[lineNum][1] = lineEnd;
    lines[lineNum][2] = renderer.measureRange(text, lines[lineNum][0], lines[lineNum][1]);
    // Reset commit data
    lineStart = -1;
    lineEnd   = -1;
    lineDone = false;
    lineNum++;
   }
  }
  // Truncate
  if(lines.length > 1 && lineNum < lines.length) {
   resizeLines(lineNum);
  }
  // One pixel of gap per line break, e.g. three lines of 12 give 3 * 12 + 2 = 38.
  if(lines.length == 1) {
   lines[0][2]  = (short)lineLength;
   height       = renderer.lineHeight;
  } else {
   height       = lines.length * renderer.lineHeight + (lines.length - 1);
  }
 }

 // Resize the lines table
 private void resizeLines(final int newSize) {
  short[][] temp    = new short[newSize][3];
  if(temp.length > lines.length) {
   System.arraycopy(lines, 0, temp, 0, lines.length);
  } else {
   System.arraycopy(lines, 0, temp, 0, temp.length);
  }
  lines     = temp;
 }


 public final int getWidth() {
  return width;
 }

 public final int getLineWidth(final int offset) {
  return lines[offset][2];
 }

 public final int getHeight() {
  return height;
 }

 public final int getLineHeight() {
  return renderer.lineHeight;
 }

 public final int lineHeight(final int offset, final int number) {
  // Same rule as height for number + 1 lines, e.g. number 2 gives 3 * lineHeight + 2.
  return ((number + 1) * renderer.lineHeight + (number + 1 > 1 ? number + 1 - 1 : 0));
 }

 public final String toString() {
  return renderer.toText(text);
 }

 public final void draw(final Graphics g, final int x, final int y,
                        final int alignment) {
  drawLines(g, x, y, 0, lines.length - 1, alignment);
 }

 public final void drawLines(final Graphics g, final int x, final int y,
                             final int first, final int last, final int alignment) {
  // Empty text draws nothing even though lines holds one row.
  if(text.length == 0) {
   return;
  }
  for(int l = first; l <= last; l++) {
   final int num = l - first;
   int xPos = 0;
   if(alignment == 0) {
    xPos = (width - lines[l][2]) >> 1;
   } else if(alignment == 2) {
    xPos = width - lines[l][2];
   }
   // Lines are one line height plus one pixel apart, matching height.
   renderer.drawRange(g, x + xPos, y + num * renderer.lineHeight + num, text,
                      indent, indentRect, lines[l][0], lines[l][1]);
  }
 }
}
