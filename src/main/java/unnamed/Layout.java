package unnamed;

/**
 * Screen measures shared by the screens.
 */
public final class Layout {

 public int margin       = 2;
 /** Height of the bar above the board: the side markers plus one line of names. */
 public int topBarHeight = 0;
 public int fontHeight   = 0;
}
