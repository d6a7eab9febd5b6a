package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.softdp.Phone;

/** Playing against the phone, from the main menu's "new game", on the test's own clock. */
public class PuzzleGameTest {

 private PuzzleGame game = null;

 // A tap on the main menu's first item; the random draws are seeded so that they repeat.
 @Before
 public void newGame() throws Exception {
  Phone.start();
  Util.random       = new Random(7L);
  GameState.current = null;
  Phone.frames(1, 40L);
  final Rect item = (Rect)get(Screen.current.menu, "areaRect");
  Screen.current.pointerPressed(item.x + item.width / 2, item.y + 2);
  Screen.current.pointerReleased(item.x + item.width / 2, item.y + 2);
  for(int i = 0; i < 20 && GameState.current == null; i++) {
   Phone.frames(1, 40L);
  }
  game = (PuzzleGame)GameState.current;
 }

 private static Object get(final Object owner, final String name) throws Exception {
  final Field field = owner.getClass().getDeclaredField(name);
  field.setAccessible(true);
  return field.get(owner);
 }

 private Board board(final String name) throws Exception {
  return (Board)get(game, name);
 }

 // Frames until the game is in state (tips closed with fire), at most 80 s.
 private void until(final int state) {
  for(int i = 0; i < 2000 && game.currentState != state; i++) {
   if(game.dialogVisible) {
    InputState.setKey(-5, true);
   }
   Phone.frames(1, 40L);
  }
  assertEquals(state, game.currentState);
 }

 // A key, held until the game has read it.
 private static void key(final int code) {
  InputState.setKey(code, true);
  for(int i = 0; i < 200 && (InputState.upPressed || InputState.downPressed ||
      InputState.leftPressed || InputState.rightPressed || InputState.firePressed); i++) {
   Phone.frames(1, 40L);
  }
 }

 // The player's turn with its clock running, on 2x2 blocks of (bx + by) % 3: no run, and
 // swapping (1,1) with (1,2) makes the run (1..3, 1) of type 1.
 private Board turn() throws Exception {
  until(GameBase.STATE_PLAYER_TURN);
  Phone.frames(1, 40L);
  final Board b = board("board");
  for(int c = 0; c < 8; c++) {
   for(int r = 0; r < 8; r++) {
    b.tiles[c][r] = (byte)(((c >> 1) + (r >> 1)) % 3);
   }
  }
  b.cursorX = 0;
  b.cursorY = 0;
  return b;
 }

 // From the cursor at (0,0): select (1,1), then swap it with (1,2).
 private static void play() {
  key(-4);
  key(-2);
  key(-5);
  key(-2);
  key(-5);
 }

 private static byte[][] copy(final byte[][] tiles) {
  final byte[][] out = new byte[8][];
  for(int c = 0; c < 8; c++) {
   out[c] = tiles[c].clone();
  }
  return out;
 }

 // Empty (-1) or flagged cells.
 private static int count(final Board b, final int flag) {
  int n = 0;
  for(int c = 0; c < 8; c++) {
   for(int r = 0; r < 8; r++) {
    n += (flag == -1 ? b.tiles[c][r] == -1 : (b.tiles[c][r] & flag) != 0) ? 1 : 0;
   }
  }
  return n;
 }

 @Test
 public void aNewGameShowsTheBoardAndTheFirstTipThenThePlayersTurn() throws Exception {
  PuzzleGame.shownTips[0] = false;
  Phone.frames(1, 40L);
  final Board b = board("board");
  assertEquals(8, b.tiles.length);
  for(int c = 0; c < 8; c++) {
   for(int r = 0; r < 8; r++) {
    assertTrue(b.tiles[c][r] >= 0 && b.tiles[c][r] < 8);
   }
  }
  assertTrue(b.countGoals() > 0);
  // The tip holds the turn past its 1 s prompt until fire closes it.
  assertTrue(game.dialogVisible);
  Phone.frames(50, 40L);
  assertTrue(game.dialogVisible);
  assertEquals(GameBase.STATE_PLAYER_TURN_START, game.currentState);
  key(-5);
  assertFalse(game.dialogVisible);
  Phone.frames(1, 40L);
  assertEquals(GameBase.STATE_PLAYER_TURN, game.currentState);
  // As painted: each cell's frame shows goal cells in one colour, the others in another.
  final Image shot = Image.createImage(Screen.bounds.width, Screen.bounds.height);
  game.paint(shot.getGraphics());
  final int size = Context.sprites.frameSize(6).width;
  final int left = (Screen.bounds.width - 8 * size) >> 1;
  final int top  = (Context.layout.topBarHeight + Screen.bounds.height - 8 * size) >> 1;
  final int[] pixel = new int[1];
  final int[] colour = new int[2];
  for(int c = 0; c < 8; c++) {
   for(int r = c == 0 ? 1 : 0; r < 8; r++) { // (0,0) has the cursor
    shot.getRGB(pixel, 0, 1, left + c * size + 1, top + r * size + 1, 1, 1);
    final int kind = b.goals[c][r] ? 1 : 0;
    if(colour[kind] == 0) {
     colour[kind] = pixel[0];
    }
    assertEquals(colour[kind], pixel[0]);
   }
  }
  assertTrue(colour[0] != colour[1]);
 }

 @Test
 public void aMatchingSwapScoresCascadesAndPassesTheTurn() throws Exception {
  final Board b = turn();
  play();
  assertEquals(GameBase.STATE_PLAYER_CASCADE, game.currentState);
  assertEquals(9, b.firstScore); // a run of 3 at combo 1: 3 a tile
  assertEquals(0, b.secondScore);
  for(int c = 1; c < 4; c++) {
   assertEquals(0x11, b.tiles[c][1]);
  }
  assertEquals(3, count(b, 0x10));
  for(int i = 0; i < 1000 && game.currentState == GameBase.STATE_PLAYER_CASCADE; i++) {
   Phone.frames(1, 40L);
  }
  // Removed and refilled: no empty or flagged cell is left.
  assertEquals(0, count(b, -1));
  assertEquals(0, count(b, 0x30));
  assertFalse(game.playerTurn);
  Phone.frames(1, 40L);
  assertEquals(GameBase.STATE_AI_TURN, game.currentState);
 }

 @Test
 public void thePhonePlaysOnTheCopyThenReplaysItsMove() throws Exception {
  final Board b = turn();
  final Board copy = board("secondBoard");
  play();
  until(GameBase.STATE_AI_TURN);
  final int first = b.firstScore;
  final byte[][] before = copy(b.tiles);
  // The phone has moved on the copy; the visible board has not changed yet.
  until(GameBase.STATE_REPLAY);
  assertTrue(copy.secondScore > 0);
  assertFalse(Arrays.deepEquals(before, copy.tiles));
  assertTrue(Arrays.deepEquals(before, b.tiles));
  until(GameBase.STATE_PLAYER_TURN);
  assertTrue(game.playerTurn);
  assertEquals(first, b.firstScore);
  assertEquals(copy.secondScore, b.secondScore);
  assertTrue(Arrays.deepEquals(copy.tiles, b.tiles));
  assertTrue(Arrays.deepEquals(copy.goals, b.goals));
  assertTrue(Arrays.deepEquals(copy.frozen, b.frozen));
 }

 @Test
 public void aTurnThatRunsOutOfTimePassesToThePhone() throws Exception {
  final Board b = turn();
  Phone.frames(59, 1000L);
  assertEquals(GameBase.STATE_PLAYER_TURN, game.currentState);
  Phone.frames(3, 1000L); // 60 s at level 0
  assertFalse(game.playerTurn);
  assertEquals(GameBase.STATE_AI_TURN, game.currentState);
  assertEquals(0, b.firstScore);
 }

 @Test
 public void aSpecialTileDoesItsEffectAndShowsItsTipOnce() throws Exception {
  PuzzleGame.shownTips[3] = false;
  for(int round = 0; round < 2; round++) {
   if(round > 0) {
    newGame();
   }
   final Board b = turn();
   b.tiles[1][1] = 10; // a colour bomb, swapped into (1,2)
   play();
   assertEquals(round == 0, game.dialogVisible);
   assertTrue(PuzzleGame.shownTips[3]);
   // It flags itself and every tile of a drawn type, on top of the run's 3 tiles.
   assertTrue((b.tiles[1][2] & 0x10) != 0);
   assertTrue(count(b, 0x10) > 4); // the seed draws a cell other than the bomb
   assertTrue(b.firstScore > 9);
   until(GameBase.STATE_AI_TURN);
   assertEquals(0, count(b, -1));
  }
 }

 @Test
 public void clearingTheLastGoalEndsTheGameAndAKeyReturnsToTheMenu() throws Exception {
  final Board b = turn();
  for(int c = 0; c < 8; c++) {
   Arrays.fill(b.goals[c], false);
  }
  b.goals[2][1] = true; // in the run
  play();
  until(GameBase.STATE_GAME_OVER); // after the phone's own move
  Phone.frames(1, 40L);
  assertEquals(0, b.countGoals());
  assertEquals(b.firstScore > b.secondScore ? 4 : b.firstScore < b.secondScore ? 5 : 6,
               game.session.result);
  Phone.frames(13, 40L);
  key(-5);
  Phone.frames(1, 40L);
  assertNull(GameState.current);
  assertNotNull(Screen.current.menu);
 }

 // Rules of a swap: no match undoes it and keeps the selection; a frozen cell blocks it.
 @Test
 public void aSwapWithoutMatchOrWithAFrozenCellIsRefused() throws Exception {
  final Board b = turn();
  final byte[][] before = copy(b.tiles);
  key(-4);
  key(-5);
  key(-4);
  key(-5); // (1,0) with (2,0): no run
  assertTrue(Arrays.deepEquals(before, b.tiles));
  assertEquals(1, b.selectedX);
  assertEquals(0, b.selectedY);
  assertEquals(GameBase.STATE_PLAYER_TURN, game.currentState);
  b.frozen[1][2] = 3;
  key(-3);
  key(-5); // fire on the selection drops it
  key(-2);
  key(-5);
  key(-2);
  key(-5); // the matching swap, on a frozen cell
  assertTrue(Arrays.deepEquals(before, b.tiles));
  assertEquals(0, b.firstScore);
  assertEquals(GameBase.STATE_PLAYER_TURN, game.currentState);
 }

 // Past level 1's score limit with one goal left, the phone keeps off the goal. Only two swaps
 // match: (2,4)-(2,5) runs (2..4, 5) over the goal at (2,5); (5,1)-(6,1) runs (5, 1..3).
 @Test
 public void thePhoneLeavesTheLastGoalPastTheScoreLimit() throws Exception {
  final Board b = turn();
  for(int c = 0; c < 8; c++) {
   Arrays.fill(b.goals[c], false);
   for(int r = 0; r < 8; r++) {
    b.tiles[c][r] = (byte)((2 * c + r) % 5);
   }
  }
  b.tiles[3][5] = b.tiles[4][7] = b.tiles[5][2] = 3;
  b.goals[2][5]  = true;
  b.level        = 1;
  b.secondScore  = 501;
  Phone.frames(62, 1000L);
  until(GameBase.STATE_REPLAY);
  assertEquals(1, board("secondBoard").countGoals());
 }

 // The result follows the scores: first ahead 4, behind 5, tie 6.
 @Test
 public void theResultFollowsTheScores() throws Exception {
  final int[][] cases = {{9, 3, 4}, {3, 9, 5}, {6, 6, 6}};
  for(int k = 0; k < cases.length; k++) {
   if(k > 0) {
    newGame();
   }
   final Board b = turn();
   for(int c = 0; c < 8; c++) {
    Arrays.fill(b.goals[c], false);
   }
   Phone.frames(62, 1000L); // the turn runs out; the phone's turn ends the level
   until(GameBase.STATE_GAME_OVER);
   b.firstScore  = cases[k][0];
   b.secondScore = cases[k][1];
   Phone.frames(1, 40L);
   assertEquals(cases[k][2], game.session.result);
  }
 }
}
