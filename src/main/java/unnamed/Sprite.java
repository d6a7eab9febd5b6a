package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one sheet image and the animations that step through them, read from a plain text
 * definition: "image path", "f id x y width height anchorX anchorY" and
 * "a id name loop(1)/once(0) frameTime frame...". Frame -1 draws nothing.
 */
public final class Sprite {

 public int         frame       = -1;
 public int         animationId = -1;
 /** Per frame: x, y, width, height, anchor x, anchor y; null where undefined. */
 public short[][]   frames      = null;
 public SpriteImage image       = null;
 public Rect        position    = new Rect();
 public Rect        bounds      = position;
 /** 0 or 2 (mirrored), as in Graphics.drawRegion. */
 public int         transform   = 0;

 /** Per animation: loop flag, frame time, then its frames; null where undefined. */
 private short[][]  animations  = null;
 private String[]   names       = null;
 private int        step        = 0;
 private long       time        = 0L;
 private boolean    done        = false;

 public Sprite(final String spriteDefinition, final SpriteImage spriteImage) {
  super();
  parse(spriteDefinition);
  image = spriteImage;
 }

 /**
  * Loads /spriteName.txt and the image it names, and starts the named animation.
  */
 public Sprite(final String spriteName, final String animationName) {
  super();
  final String definition = Util.readText("/" + spriteName + ".txt");
  parse(definition);
  try {
   image = new SpriteImage(Image.createImage(imagePath(definition)));
  } catch(IOException e) {
   throw new RuntimeException("Sprite image of " + spriteName + ": " + e);
  }
  for(int i = 0; i < names.length; i++) {
   if(animationName.equals(names[i])) {
    setAnimation(i);
   }
  }
 }

 private Sprite() {
  super();
 }

 public static String imagePath(final String definition) {
  final int start = definition.indexOf("image ") + 6;
  final int end   = definition.indexOf('\n', start);
  return definition.substring(start, end < 0 ? definition.length() : end).trim();
 }

 private void parse(final String definition) {
  final Vector frameRows = new Vector();
  final Vector animRows  = new Vector();
  final String[] lines   = Util.split(definition, '\n', true);
  for(int i = 0; i < lines.length; i++) {
   final String line = lines[i].trim();
   if(line.startsWith("f ") || line.startsWith("a ")) {
    (line.charAt(0) == 'f' ? frameRows : animRows).addElement(Util.split(line, ' ', true));
   }
  }
  frames     = new short[maxId(frameRows) + 1][];
  for(int i = 0; i < frameRows.size(); i++) {
   final String[] row = (String[])frameRows.elementAt(i);
   frames[Integer.parseInt(row[1])] = numbers(row, 2);
  }
  animations = new short[maxId(animRows) + 1][];
  names      = new String[animations.length];
  for(int i = 0; i < animRows.size(); i++) {
   final String[] row = (String[])animRows.elementAt(i);
   animations[Integer.parseInt(row[1])] = numbers(row, 3);
   names[Integer.parseInt(row[1])]      = row[2];
  }
 }

 private static short[] numbers(final String[] row, final int first) {
  final short[] result = new short[row.length - first];
  for(int i = 0; i < result.length; i++) {
   result[i] = Short.parseShort(row[first + i]);
  }
  return result;
 }

 private static int maxId(final Vector rows) {
  int max = -1;
  for(int i = 0; i < rows.size(); i++) {
   max = Math.max(max, Integer.parseInt(((String[])rows.elementAt(i))[1]));
  }
  return max;
 }

 /**
  * A sprite on the same frames, animations and image, with a position of its own.
  */
 public final Sprite copy() {
  final Sprite sprite  = new Sprite();
  sprite.frames        = frames;
  sprite.animations    = animations;
  sprite.names         = names;
  sprite.image         = image;
  sprite.frame         = frame;
  sprite.transform     = transform;
  sprite.animationId   = animationId;
  sprite.position.x    = position.x;
  sprite.position.y    = position.y;
  return sprite;
 }

 /**
  * -1, or an id without frames, draws nothing.
  */
 public final void setAnimation(final int id) {
  animationId = id;
  restart();
 }

 public final void restart() {
  step  = 0;
  time  = 0L;
  done  = false;
  frame = hasAnimation() ? animations[animationId][2] : -1;
 }

 private boolean hasAnimation() {
  return animationId >= 0 && animationId < animations.length &&
         animations[animationId] != null && animations[animationId].length > 2;
 }

 public final void update(final long elapsed) {
  if(!hasAnimation() || done) {
   return;
  }
  final short[] animation = animations[animationId];
  final int count         = animation.length - 2;
  time                   += elapsed;
  while(animation[1] > 0 && time >= animation[1] && !done) {
   time -= animation[1];
   step++;
   if(step >= count) {
    if(animation[0] == 1) {
     step = 0;
    } else {
     // A one-shot animation stays on its last frame.
     step = count - 1;
     done = true;
    }
   }
  }
  frame = animation[2 + step];
 }

 public final boolean isAnimationDone() {
  return done;
 }

 /**
  * A fresh rectangle of the frame's size.
  */
 public final Rect getFrame(final int index) {
  final short[] f = frames[index];
  return new Rect(0, 0, f[2], f[3]);
 }

 public final Rect frameSize(final int index) {
  return getFrame(index);
 }

 /**
  * Draws the current frame with its anchor at position; mirroring flips the anchor too.
  */
 public final void paint(final Graphics g) {
  if(frame < 0 || frame >= frames.length || frames[frame] == null ||
     image == null || image.isReleased()) {
   return;
  }
  final short[] f = frames[frame];
  final int ax    = transform == 2 ? f[2] - f[4] : f[4];
  g.drawRegion(image.image, f[0], f[1], f[2], f[3], transform,
               position.x - ax, position.y - f[5], Graphics.TOP | Graphics.LEFT);
 }

 public final void draw(final Graphics g) {
  paint(g);
 }
}
