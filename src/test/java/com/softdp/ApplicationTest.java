/*
 * End-to-end tests that run the whole program on the headless phone of Phone, advancing frames by
 * hand at 40 ms each and feeding taps and keys through InputState's static fields. @Before brings
 * every test back to the main menu with no save. Helpers find menu rows from the height of sprite
 * frame 16, read private fields by reflection, and search the live board for a swap that makes a
 * run of three, so no test depends on one fixed board. The tests cover the main menu and its exit
 * popup, saving and continuing a left game, a finished game deleting its save, and the scores
 * screen.
 */
package com.softdp;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import unnamed.Board;
import unnamed.Context;
import unnamed.GameBase;
import unnamed.GameState;
import unnamed.InputState;
import unnamed.ListScreen;
import unnamed.PuzzleGame;
import unnamed.Renderer;
import unnamed.Screen;

public class ApplicationTest {

 /**
  * The record store name the tests treat as the saved game; hasSave looks for it.
  */
 private static final String SAVE = "minigame1";
 /**
  * As labels() joins them; with a save present, "Continue" appears as the second entry.
  */
 private static final String MENU = "New game|Online game|Scores|Send link by SMS";

 // A destroyed MIDlet blocks the next frame's repaint: fail instead of hanging.
 @Rule
 public final Timeout timeout = Timeout.seconds(30);

 // Each test starts on a fresh main menu with no save.
 @Before
 public void toMainMenu() throws Exception {
  // Boots the phone only on the first call; later tests reuse it.
  Phone.start();
  InputState.resetInput();
  if(hasSave()) {
   RecordStore.deleteRecordStore(SAVE);
  }
  // A game left by an earlier test is marked finished and the menu cleared; the frame that follows
  // is expected to leave the main menu up, as startsOnTheMainMenu checks.
  if(GameState.current != null) {
   GameState.current.finished = true;
  }
  Screen.current.menu = null;
  Phone.frames(1, 40L);
 }

 @Test
 public void startsOnTheMainMenu() throws Exception {
  assertNull(GameState.current);
  assertTrue(Screen.current.menu instanceof ListScreen);
  // No "Continue" here, since @Before deleted the save.
  assertEquals(MENU, labels());
  Screen.current.menu.draw(graphics());
 }

 @Test
 public void tapsPickMenuItemsAndExitAsksFirst() {
  final ListScreen menu = (ListScreen)Screen.current.menu;
  // The exit button at the bottom-left asks; "no" (right half) keeps the menu.
  tap(Context.layout.margin + 1, Screen.current.height - Context.layout.margin - 1);
  // Five frames, 200 ms of phone time, pass before the popup is checked.
  Phone.frames(5, 40L);
  assertTrue(menu.hasPopup());
  tap(Screen.current.width * 3 / 4, Screen.current.height / 2);
  Phone.frames(1, 40L);
  assertFalse(menu.hasPopup());
  assertSame(menu, Screen.current.menu);
  // "New game" starts once its highlight has shown for 150 ms.
  tap(Screen.current.width / 2, rowY(4, 0));
  Phone.frames(4, 40L);
  assertNull(GameState.current);
  Phone.frames(1, 40L);
  assertTrue(GameState.current instanceof PuzzleGame);
 }

 @Test
 public void leftGameContinuesAfterARestart() throws Exception {
  PuzzleGame game = newGame();
  swap(game);
  runTo(game, GameBase.STATE_PLAYER_TURN);
  final Board played = board(game);
  final byte[][] tiles = copy(played.tiles);
  final int first = played.firstScore;
  final int second = played.secondScore;
  assertTrue(first > 0 && second > 0); // both sides played a turn
  leave();
  assertTrue(hasSave());
  assertEquals("New game|Continue|Online game|Scores|Send link by SMS", labels());
  // A restart: the program's game object starts empty.
  set(Phone.app, "game", new PuzzleGame(0, 0, Screen.current.width, Screen.current.height,
                                        (byte)0, new InputState(), new Renderer()));
  // Five rows now that the save adds "Continue"; row 1 is that entry.
  tapRow(5, 1); // Continue
  game = (PuzzleGame)GameState.current;
  assertArrayEquals(tiles, board(game).tiles);
  assertEquals(first, board(game).firstScore);
  assertEquals(second, board(game).secondScore);
  assertEquals(GameBase.STATE_PLAYER_TURN, game.currentState);
  game.paint(graphics());
  swap(game); // and plays on
 }

 @Test
 public void finishedGameDeletesItsSave() throws Exception {
  newGame();
  leave();
  tapRow(5, 1); // Continue
  final PuzzleGame game = (PuzzleGame)GameState.current;
  final Board b = board(game);
  // The last goals go: the level ends at the player's next turn.
  for(int i = 0; i < 8; i++) {
   Arrays.fill(b.goals[i], false);
  }
  swap(game);
  runTo(game, GameBase.STATE_GAME_OVER);
  Phone.frames(15, 40L);
  assertFalse(hasSave());
  // The expected result is 4 when the first score is higher, 5 when it is lower and 6 on a tie.
  assertEquals(b.firstScore > b.secondScore ? 4 : b.firstScore < b.secondScore ? 5 : 6,
               game.session.result);
  game.paint(graphics());
  key(-5);
  Phone.frames(1, 40L);
  assertNull(GameState.current);
  assertEquals(MENU, labels());
 }

 @Test
 public void scoresShowTheProfilesCountersUntilAKey() throws Exception {
  GameBase.wins      = 3;
  GameBase.draws     = 2;
  GameBase.losses    = 1;
  GameBase.bestScore = 1010;
  Context.profile.save();
  // Zeroing the counters and loading the profile again means the scoreboard can only show values
  // that came back through save and load.
  GameBase.wins = GameBase.draws = GameBase.losses = GameBase.bestScore = 0;
  Context.profile.load(); // as at a start
  tapRow(4, 2); // Scores
  final PuzzleGame game = (PuzzleGame)GameState.current;
  assertEquals(GameBase.STATE_SCOREBOARD, game.currentState);
  game.paint(graphics());
  // The shown text is read from the private prompt field by reflection.
  final Field shown = GameBase.class.getDeclaredField("prompt");
  shown.setAccessible(true);
  assertEquals("Wins / draws / losses:\n3 / 2 / 1\nRating: 520", shown.get(game).toString());
  key(-5);
  Phone.frames(1, 40L);
  assertNull(GameState.current);
  assertEquals(MENU, labels());
 }

 // A tap as Screen.pointerPressed and pointerReleased leave it.
 static void tap(final int x, final int y) {
  InputState.touch.position.x = x;
  InputState.touch.position.y = y;
  InputState.touch.pressed    = true;
  InputState.pointerState     = 2;
  InputState.pointerX         = x;
  InputState.pointerY         = y;
 }

 // Middle of row i of an n-row menu: rows of frame 16's height, centred.
 static int rowY(final int n, final int i) {
  final int h = Context.sprites.frameSize(16).height;
  // Rows are stacked and centred vertically; with a height of 220 and h of 30, four rows start at
  // 50 and row 0's middle is 65.
  return (Screen.current.height - n * h) / 2 + i * h + h / 2;
 }

 static void tapRow(final int n, final int i) {
  tap(Screen.current.width / 2, rowY(n, i));
  // Six frames, 240 ms, give the menu time to act on the tap.
  Phone.frames(6, 40L);
 }

 // A key press; frames run until the screen has taken it.
 static void key(final int code) {
  InputState.setKey(code, true);
  // The first frame always runs; more follow while any pressed flag is still set, up to 50 frames,
  // two seconds of phone time.
  for(int i = 0; i < 50 && (i == 0 || InputState.firePressed || InputState.softRight ||
                            InputState.leftPressed || InputState.rightPressed ||
                            InputState.upPressed || InputState.downPressed); i++) {
   Phone.frames(1, 40L);
  }
 }

 static PuzzleGame newGame() {
  tapRow(4, 0);
  final PuzzleGame game = (PuzzleGame)GameState.current;
  runTo(game, GameBase.STATE_PLAYER_TURN);
  return game;
 }

 // Right soft key: the in-game menu, then its "Leave"; the main menu comes back.
 static void leave() {
  key(-7);
  key(-7);
  Phone.frames(1, 40L);
  assertNull(GameState.current);
 }

 // Runs frames, closing tips with fire, until the game is in state s.
 static void runTo(final GameBase game, final int s) {
  // Up to 3000 frames, 120 s of phone time; fire is pressed whenever a dialog shows, so tips never
  // stall the run.
  for(int i = 0; i < 3000 && game.currentState != s; i++) {
   if(game.dialogVisible) {
    InputState.setKey(-5, true);
   }
   Phone.frames(1, 40L);
  }
  assertEquals(s, game.currentState);
 }

 // A matching swap made with the arrow keys and fire.
 static void swap(final PuzzleGame game) throws Exception {
  final Board b = board(game);
  final int[] m = findSwap(b);
  moveTo(b, m[0], m[1]);
  key(-5);
  moveTo(b, m[2], m[3]);
  key(-5);
  // A swap that makes a match puts the game into its cascade state.
  assertEquals(GameBase.STATE_PLAYER_CASCADE, game.currentState);
 }

 static void moveTo(final Board b, final int x, final int y) {
  for(int i = 0; i < 20 && (b.cursorX != x || b.cursorY != y); i++) {
   // Columns are matched first, then rows; at most 20 presses are tried.
   key(b.cursorX < x ? -4 : b.cursorX > x ? -3 : b.cursorY < y ? -2 : -1);
  }
 }

 static int[] findSwap(final Board b) {
  // Each free cell is tried with its neighbour at c + 1 (d 0) and at r + 1 (d 1); for c 2, r 3, d
  // 1 that is cell (2, 4), and frozen cells on either side are skipped.
  for(int c = 0; c < 8; c++) {
   for(int r = 0; r < 8; r++) {
    for(int d = 0; d < 2; d++) {
     final int c2 = c + 1 - d;
     final int r2 = r + d;
     if(c2 < 8 && r2 < 8 && b.frozen[c][r] == 0 && b.frozen[c2][r2] == 0) {
      final byte[][] t = copy(b.tiles);
      t[c][r]   = b.tiles[c2][r2];
      t[c2][r2] = b.tiles[c][r];
      if(hasRun(t)) {
       return new int[] {c, r, c2, r2};
      }
     }
    }
   }
  }
  throw new AssertionError("no matching swap");
 }

 static boolean hasRun(final byte[][] t) {
  for(int a = 0; a < 8; a++) {
   // p stops at 5 so p + 2 is at most 7; each pass checks a triplet along the first index and one
   // along the second.
   for(int p = 0; p < 6; p++) {
    if(same(t[p][a], t[p + 1][a], t[p + 2][a]) || same(t[a][p], t[a][p + 1], t[a][p + 2])) {
     return true;
    }
   }
  }
  return false;
 }

 static boolean same(final byte x, final byte y, final byte z) {
  // -1 counts as empty; only the low four bits are compared, so 0x13 and 0x03 match.
  return x != -1 && (x & 15) == (y & 15) && (y & 15) == (z & 15);
 }

 static byte[][] copy(final byte[][] t) {
  final byte[][] c = new byte[t.length][];
  for(int i = 0; i < t.length; i++) {
   // Columns are cloned one by one, so trial swaps never touch the live board.
   c[i] = t[i].clone();
  }
  return c;
 }

 static boolean hasSave() {
  final String[] stores = RecordStore.listRecordStores();
  // listRecordStores returns null when no record store exists.
  return stores != null && Arrays.asList(stores).contains(SAVE);
 }

 // The main menu's labels, joined by '|'.
 static String labels() throws Exception {
  final StringBuilder s = new StringBuilder();
  for(final Object item : (Object[])get(Screen.current.menu, "items")) {
   // Empty slots in the item array are left out of the joined labels.
   if(item != null) {
    s.append(s.length() > 0 ? "|" : "").append(item);
   }
  }
  return s.toString();
 }

 static Board board(final PuzzleGame game) throws Exception {
  return (Board)get(game, "board");
 }

 static Graphics graphics() {
  // An off-screen 176 x 220 image lets paint and draw run with no display.
  return Image.createImage(176, 220).getGraphics();
 }

 static Object get(final Object o, final String name) throws Exception {
  final Field f = o.getClass().getDeclaredField(name);
  f.setAccessible(true);
  return f.get(o);
 }

 static void set(final Object o, final String name, final Object value) throws Exception {
  final Field f = o.getClass().getDeclaredField(name);
  f.setAccessible(true);
  f.set(o, value);
 }
}
