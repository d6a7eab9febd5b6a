/*
 * Holds the key and pointer flags that the screen's input callbacks set and the widgets read
 * during their update. setKey raises a flag on a press. Readers lower flags with consumeMove,
 * releaseKeys or resetInput so that one press acts once. GameState.switchTo calls resetInput, so a
 * newly shown screen starts with nothing pending.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key and pointer input. Key presses stay set until the game reads or releases them.
 */
public final class InputState {

 public static boolean    upPressed    = false;
 public static boolean    downPressed  = false;
 public static boolean    leftPressed  = false;
 public static boolean    rightPressed = false;
 public static boolean    firePressed  = false;
 public static boolean    softLeft     = false;
 public static boolean    softRight    = false;
 /**
  * moveUp and moveDown are set together with upPressed and downPressed, but consumeMove clears
  * only these two, so a list steps once per press while the held flags stay set.
  */
 public static boolean    moveUp       = false;
 public static boolean    moveDown     = false;
 /** 0 none, 1 pressed, 2 released, 3 dragged. */
 public static int        pointerState = 0;
 public static int        pointerX     = 0;
 public static int        pointerY     = 0;
 /**
  * touch is filled by pointerPressed; scrollUp and scrollDown are filled by pointerDragged,
  * depending on the drag direction.
  */
 public static TouchPoint touch        = new TouchPoint();
 public static TouchPoint scrollUp     = new TouchPoint();
 public static TouchPoint scrollDown   = new TouchPoint();

 public static void consumeMove() {
  moveUp   = false;
  moveDown = false;
 }

 public static void releaseKeys() {
  upPressed    = false;
  downPressed  = false;
  leftPressed  = false;
  rightPressed = false;
  firePressed  = false;
  softLeft     = false;
  softRight    = false;
  consumeMove();
 }

 /**
  * Beyond releaseKeys, this also sets pointerState back to 0 and consumes all three touch points.
  */
 public static void resetInput() {
  releaseKeys();
  pointerState = 0;
  touch.consume();
  scrollUp.consume();
  scrollDown.consume();
 }

 /**
  * Arrow keys (-1 to -4) and keys 2, 8, 4, 6 move, select (-5) and 5 fire, -6 and -7 are the
  * soft keys.
  */
 public static void setKey(final int keyCode, final boolean pressed) {
  // Negative codes are matched as the device reports them; any code not listed changes nothing.
  switch(keyCode) {
   case -1: case Canvas.KEY_NUM2:
    upPressed    = pressed;
    moveUp       = pressed;
    break;
   case -2: case Canvas.KEY_NUM8:
    downPressed  = pressed;
    moveDown     = pressed;
    break;
   case -3: case Canvas.KEY_NUM4:
    leftPressed  = pressed;
    break;
   case -4: case Canvas.KEY_NUM6:
    rightPressed = pressed;
    break;
   case -5: case Canvas.KEY_NUM5:
    firePressed  = pressed;
    break;
   case -6:
    softLeft     = pressed;
    break;
   case -7:
    softRight    = pressed;
    break;
   default:
    break;
  }
 }
}
