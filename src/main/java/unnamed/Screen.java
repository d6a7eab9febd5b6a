package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full screen canvas. It runs and paints the current GameState, or the main menu when none
 * runs, and hands keys and pointer events to InputState.
 */
public final class Screen extends Canvas {

 public static Screen  current    = null;
 public static Rect    bounds     = new Rect();
 public static boolean touchMode  = false;
 public static boolean hasPointer = false;

 public int            width      = 0;
 public int            height     = 0;
 /** The main menu, shown while no GameState runs. */
 public Widget         menu       = null;

 public Screen() {
  super();
  setFullScreenMode(true);
  sizeChanged(getWidth(), getHeight());
  hasPointer = hasPointerEvents();
  touchMode  = hasPointer;
  current    = this;
 }

 protected final void sizeChanged(final int w, final int h) {
  width         = w;
  height        = h;
  bounds.width  = w;
  bounds.height = h;
 }

 /**
  * One frame: update, then paint.
  */
 public final void tick(final long elapsed) {
  final GameState state = GameState.current;
  if(state != null) {
   state.update(elapsed);
  } else if(menu != null) {
   menu.update(elapsed);
  }
  repaint();
  serviceRepaints();
 }

 protected final void paint(final Graphics g) {
  final GameState state = GameState.current;
  if(state != null) {
   state.paint(g);
  } else {
   HudRenderer.drawBackground(g);
   if(menu != null) {
    menu.draw(g);
   }
  }
 }

 protected final void keyPressed(final int keyCode) {
  InputState.setKey(keyCode, true);
 }

 protected final void pointerPressed(final int x, final int y) {
  InputState.pointerState      = 1;
  InputState.pointerX          = x;
  InputState.pointerY          = y;
  InputState.touch.position.x  = x;
  InputState.touch.position.y  = y;
  InputState.touch.pressed     = true;
 }

 protected final void pointerReleased(final int x, final int y) {
  InputState.pointerState      = 2;
  InputState.pointerX          = x;
  InputState.pointerY          = y;
 }

 protected final void pointerDragged(final int x, final int y) {
  // A drag down scrolls up, a drag up scrolls down; the amount is the distance.
  final int dy                 = y - InputState.pointerY;
  final TouchPoint scroll      = dy > 0 ? InputState.scrollUp : InputState.scrollDown;
  scroll.position.x            = x;
  scroll.position.y            = y;
  scroll.step.amount           = Math.abs(dy);
  scroll.pressed               = dy != 0;
  InputState.pointerState      = 3;
  InputState.pointerX          = x;
  InputState.pointerY          = y;
 }
}
