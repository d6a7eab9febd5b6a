/*
 * Names string-table indices that screens pass to WrappedText and Context.getString, plus the
 * sound ids. Each value is a line position in the loaded table, so adding or removing a line there
 * shifts every constant after it. The gaps in the numbering are indices used elsewhere, as listed
 * in the class comment.
 */
package unnamed;

/**
 * Indices into the string table (/strings.txt, counted from 0) and sound ids. PuzzleGame also
 * uses 2 and 3 (names), 21 (level done), 36 to 42 (tips) and ID_BASE + 24, 25, 44 (achievements).
 */
public final class Constants {

 /**
  * Added to the achievement string indices; at 0 those indices are read as they stand.
  */
 public static final int ID_BASE         = 0;

 public static final int TITLE           = 0;
 public static final int SOFT_LABEL_OK   = 1;
 public static final int SOFT_LABEL_BACK = 4;
 public static final int EMPTY_LABEL     = 5;
 public static final int SELECT_LABEL    = 6;
 public static final int SMS_LINK_LABEL  = 7;
 public static final int NUMBER_LABEL    = 8;
 public static final int NUMBER_HINT     = 9;
 public static final int CONTACTS_TITLE  = 10;
 public static final int SEND_LABEL      = 11;
 public static final int NO_CONTACTS     = 12;
 public static final int SENDING_LABEL   = 13;
 public static final int MENU_NEW_GAME   = 14;
 public static final int MENU_CONTINUE   = 15;
 public static final int MENU_ONLINE     = 16;
 public static final int MENU_SMS        = 17;
 public static final int MENU_EXIT       = 18;
 public static final int QUIT_QUESTION   = 19;
 public static final int YES             = 20;
 /**
  * 21 between YES and NO is the level-done text, so NO is 22.
  */
 public static final int NO              = 22;
 public static final int LEAVE           = 23;
 public static final int YOUR_TURN       = 26;
 public static final int WAITING         = 27;
 public static final int WIN             = 28;
 public static final int LOSE            = 29;
 public static final int DRAW            = 30;
 public static final int CONNECTION_LOST = 31;
 public static final int OPPONENT_LEFT   = 32;
 public static final int CONNECTING      = 33;
 public static final int LOADING         = 34;
 public static final int SIGNING_IN      = 35;
 /**
  * 43 follows the tips at 36 to 42.
  */
 public static final int PAUSED          = 43;
 public static final int HELP            = 45;
 public static final int PRESS_KEY       = 46;
 public static final int SENDING_MOVES   = 47;
 public static final int MENU_SCORES     = 48;
 public static final int SCORES          = 49;
 public static final int RATING          = 50;

 /** Sound ids: index into Sound's resources. */
 public static final int SOUND_MATCH     = 0;

 /**
  * A holder of constants only, so it has no instances.
  */
 private Constants() {
  super();
 }
}
