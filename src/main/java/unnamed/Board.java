/*
 * Holds one 8x8 board, with arrays indexed [column][row], together with the per-board play state
 * that the game reads and writes through public fields. Times are absolute Util.currentTime values
 * with -1 for unset. save and load store them as offsets from now, so a restored game resumes with
 * the same time left, while writeTo and readFrom carry only cells and level for the opponent.
 * copyTo fills another board whose arrays already exist, giving it sprites of its own and clearing
 * passing UI state. Nothing here allocates the arrays, so the owner must do so before any method
 * is used.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One 8x8 board of the game, indexed [column][row], with its scores, turn clock, animation
 * timers and per-cell sprites.
 */
public final class Board {

 /**
  * The three cell arrays are the board's real state, saved and sent; the two sprite arrays only
  * serve drawing.
  */
 public byte[][]    tiles          = null;
 public boolean[][] goals          = null;
 public byte[][]    frozen         = null;
 public Sprite[][]  tileSprites    = null;
 public Sprite[][]  overlaySprites = null;
 /**
  * Score popups kept in parallel arrays; copyTo sets popupCount to 0, so a copy starts with none.
  */
 public int[]       popupScores    = null;
 public int[]       popupX         = null;
 public int[]       popupY         = null;
 public int[]       popupSpeed     = null;
 public int         popupCount     = 0;
 public long        popupTime      = 0L;
 public boolean     finished       = false;
 public int         firstScore     = 0;
 public int         secondScore    = 0;
 public int         level          = 0;
 public int         levelTicks     = 0;
 public boolean     exploding      = false;
 public long        explosionTime  = -1L;
 public boolean     beamActive     = false;
 public boolean     beamVertical   = false;
 public int         beamX1         = 0;
 public int         beamY1         = 0;
 public int         beamX2         = 0;
 public int         beamY2         = 0;
 public Sprite      beamSprite1    = null;
 public Sprite      beamSprite2    = null;
 public int         cursorX        = 0;
 public int         cursorY        = 0;
 /**
  * -1 means no cell is selected.
  */
 public int         selectedX      = -1;
 public int         selectedY      = -1;
 public int         hintX          = -1;
 public int         hintY          = -1;
 public long        matchTime      = -1L;
 public long        fallTime       = -1L;
 public long        refillTime     = -1L;
 public int         combo          = 1;
 public long        blinkTime      = 0L;
 public boolean     blinkVisible   = true;
 public long        tickTime       = 0L;
 /**
  * -1 means the turn clock has not started, which getTimeText shows as empty text.
  */
 public long        deadline       = -1L;
 private WrappedText timeText      = null;
 /**
  * -2 matches no value getTimeText computes (-1 or at least 0), so the first call always builds
  * the text.
  */
 private long        timeShown     = -2L;

 public final void setDeadline(final long time) {
  deadline = time;
 }

 public final int countGoals() {
  int count = 0;
  for(int i = 0; i < 8; i++) {
   for(int j = 0; j < 8; j++) {
    if(goals[i][j]) {
     count++;
    }
   }
  }
  return count;
 }

 /**
  * Whole seconds left on the turn clock; empty while it has not started.
  */
 public final WrappedText getTimeText() {
  // Rounds up to whole seconds: 2001 ms left gives (2001+999)/1000 = 3, 1000 ms gives 1, and a
  // passed deadline is clamped to 0.
  final long seconds = deadline == -1L ? -1L :
                       Math.max(0L, (deadline - Util.currentTime + 999L) / 1000L);
  // A new WrappedText is made only when the shown second changes, not on every frame.
  if(timeText == null || seconds != timeShown) {
   timeShown = seconds;
   timeText  = new WrappedText(seconds == -1L ? "" : Long.toString(seconds));
  }
  return timeText;
 }

 /**
  * Drops the mirroring that effects left on the cell sprites, and the beam sprites.
  */
 public final void resetEffects() {
  for(int i = 0; i < 8; i++) {
   for(int j = 0; j < 8; j++) {
    if(tileSprites[i][j] != null) {
     tileSprites[i][j].transform = 0;
    }
   }
  }
  beamSprite1 = null;
  beamSprite2 = null;
 }

 /**
  * Copies the cells, scores and timers into target, which gets sprites of its own.
  */
 public final void copyTo(final Board target) {
  for(int i = 0; i < 8; i++) {
   for(int j = 0; j < 8; j++) {
    target.tiles[i][j]          = tiles[i][j];
    target.goals[i][j]          = goals[i][j];
    target.frozen[i][j]         = frozen[i][j];
    // Empty cells get a copy of the shared Context.sprites, so the target never shares a Sprite
    // object with this board.
    target.tileSprites[i][j]    = (tileSprites[i][j] == null ? Context.sprites :
                                   tileSprites[i][j]).copy();
    target.overlaySprites[i][j] = (overlaySprites[i][j] == null ? Context.sprites :
                                   overlaySprites[i][j]).copy();
   }
  }
  // The copy starts with no popups, beam or selection and a zero tick time, while the absolute
  // deadline is carried over.
  target.popupCount    = 0;
  target.finished      = finished;
  target.firstScore    = firstScore;
  target.secondScore   = secondScore;
  target.level         = level;
  target.levelTicks    = levelTicks;
  target.exploding     = exploding;
  target.explosionTime = explosionTime;
  target.beamActive    = false;
  target.cursorX       = cursorX;
  target.cursorY       = cursorY;
  target.selectedX     = -1;
  target.selectedY     = -1;
  target.matchTime     = matchTime;
  target.fallTime      = fallTime;
  target.refillTime    = refillTime;
  target.combo         = combo;
  target.tickTime      = 0L;
  target.deadline      = deadline;
 }

 /**
  * Writes column by column, each cell as byte, boolean, byte, then level as an int: 64*3+4 = 196
  * bytes. readCells must read in the same order.
  */
 private void writeCells(final DataOutputStream out) throws IOException {
  for(int i = 0; i < 8; i++) {
   for(int j = 0; j < 8; j++) {
    out.writeByte(tiles[i][j]);
    out.writeBoolean(goals[i][j]);
    out.writeByte(frozen[i][j]);
   }
  }
  out.writeInt(level);
 }

 private void readCells(final DataInputStream in) throws IOException {
  for(int i = 0; i < 8; i++) {
   for(int j = 0; j < 8; j++) {
    tiles[i][j]  = in.readByte();
    goals[i][j]  = in.readBoolean();
    frozen[i][j] = in.readByte();
   }
  }
  level = in.readInt();
 }

 /**
  * The board as sent to the opponent: cells and level.
  */
 public final void writeTo(final DataOutputStream out) throws IOException {
  writeCells(out);
 }

 public final void readFrom(final DataInputStream in) throws IOException {
  readCells(in);
 }

 // Times are kept relative to now, -1 where unset.
 private static long since(final long time) {
  // Stored as an age: a matchTime of 9000 at now 10000 saves as 1000, and back after a restart at
  // now 50000 gives 49000.
  return time == -1L ? -1L : Util.currentTime - time;
 }

 private static long back(final long ago) {
  return ago == -1L ? -1L : Util.currentTime - ago;
 }

 /**
  * Everything a board needs to be played on after a restart.
  */
 public final void save(final DataOutputStream out) throws IOException {
  writeCells(out);
  out.writeInt(firstScore);
  out.writeInt(secondScore);
  out.writeBoolean(finished);
  // The deadline is kept as time left: a deadline of 15000 at now 10000 saves as 5000.
  out.writeLong(deadline == -1L ? -1L : deadline - Util.currentTime);
  out.writeInt(cursorX);
  out.writeInt(cursorY);
  out.writeInt(selectedX);
  out.writeInt(selectedY);
  out.writeInt(combo);
  out.writeLong(since(matchTime));
  out.writeLong(since(fallTime));
  out.writeLong(since(refillTime));
 }

 public final void load(final DataInputStream in) throws IOException {
  readCells(in);
  firstScore  = in.readInt();
  secondScore = in.readInt();
  finished    = in.readBoolean();
  final long left = in.readLong();
  deadline    = left == -1L ? -1L : Util.currentTime + left;
  cursorX     = in.readInt();
  cursorY     = in.readInt();
  selectedX   = in.readInt();
  selectedY   = in.readInt();
  combo       = in.readInt();
  matchTime   = back(in.readLong());
  fallTime    = back(in.readLong());
  refillTime  = back(in.readLong());
  // Explosions and beams are not saved, so a loaded board starts without them.
  exploding   = false;
  beamActive  = false;
 }
}
