package unnamed;

/**
 * One touch input: a press at a position, or a drag by step.amount pixels.
 */
public final class TouchPoint {

 public boolean    pressed  = false;
 public final Rect position = new Rect(0, 0, 1, 1);
 public final Step step     = new Step();

 public static final class Step {
  public int amount = 0;
 }

 public final void consume() {
  pressed = false;
 }
}
