package unnamed;

/**
 * Overlap tests between rectangles.
 */
public final class Collision {

 private Collision() {
  super();
 }

 /**
  * True when the point (a rect of any size, 0 counts as 1) lies inside the area.
  */
 public static boolean overlaps(final Rect point, final Rect area) {
  final int w = point.width  > 0 ? point.width  : 1;
  final int h = point.height > 0 ? point.height : 1;
  return point.x < area.x + area.width  && point.x + w > area.x &&
         point.y < area.y + area.height && point.y + h > area.y;
 }
}
