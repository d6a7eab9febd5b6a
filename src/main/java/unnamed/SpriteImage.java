package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds a sprite sheet image; once released it has to be loaded again.
 */
public final class SpriteImage {

 public Image image = null;

 public SpriteImage(final Image image) {
  this.image = image;
 }

 public final boolean isReleased() {
  return image == null;
 }
}
