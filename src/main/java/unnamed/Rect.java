/*
 * A mutable rectangle whose fields callers read and write directly, such as Popup's box and
 * Sprite's position.
 */
package unnamed;

/**
 * A rectangle: position and size in pixels.
 */
public final class Rect {

 public int x      = 0;
 public int y      = 0;
 public int width  = 0;
 public int height = 0;

 public Rect() {
  super();
 }

 public Rect(final int x, final int y, final int width, final int height) {
  this.x      = x;
  this.y      = y;
  this.width  = width;
  this.height = height;
 }
}
