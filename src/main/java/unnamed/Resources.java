package unnamed;

/**
 * The loaded sprite sheet: its text definition and its image.
 */
public final class Resources {

 public String      spriteDefinition = null;
 public SpriteImage spriteImage      = null;
}
