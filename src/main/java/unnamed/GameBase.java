/*
 * Runs the shared state machine of a turn-based match, either offline against the phone or online
 * against another player, and leaves the board rules to a subclass through the abstract turn,
 * cascade, replay, input and serialization hooks. Each update first serves an open tip, a timed
 * achievement message and the pause menu, then calls handleInput and dispatches on currentState.
 * switchState stamps the entry time that timed states measure from. Online, handleMessage turns
 * server messages into session fields and state changes. Leaving offline saves the session and the
 * recording and playback streams ahead of writeState, and restoreState reads them back in the same
 * order. The static fields are shared by every instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The turn-based game's state machine, its in-game menu, tips, saved games and online messages.
 * The game itself supplies the turn handlers and the board.
 */
public abstract class GameBase extends GameState implements Listener {

 /**
  * States that have no case in update wait until the subclass or a message moves the game on; some
  * of them exist only for the prompt and paint helpers.
  */
 public static final int STATE_START               = 0;
 public static final int STATE_LOBBY               = 1;
 public static final int STATE_CONNECTING          = 2;
 public static final int STATE_MENU                = 3;
 public static final int STATE_SUBMENU             = 4;
 public static final int STATE_HELP                = 5;
 public static final int STATE_LOADING             = 6;
 public static final int STATE_JOINING             = 7;
 public static final int STATE_INVITING            = 8;
 public static final int STATE_WAITING_START       = 9;
 public static final int STATE_ERROR               = 10;
 public static final int STATE_TURN_OVER           = 11;
 public static final int STATE_CONFIRM_EXIT        = 12;
 public static final int STATE_CONFIRM_SURRENDER   = 13;
 public static final int STATE_CONFIRM_RESTART     = 14;
 public static final int STATE_LEVEL_UP            = 15;
 public static final int STATE_AI_TURN_START       = 16;
 public static final int STATE_OPPONENT_MOVE       = 17;
 public static final int STATE_PLAYER_TURN_START   = 18;
 public static final int STATE_OPPONENT_TURN_START = 19;
 public static final int STATE_OUT_OF_MOVES        = 20;
 public static final int STATE_SHUFFLE             = 21;
 public static final int STATE_SYNC                = 22;
 public static final int STATE_SYNC_DONE           = 23;
 public static final int STATE_NOTICE              = 24;
 public static final int STATE_TIP                 = 25;
 public static final int STATE_BONUS               = 26;
 public static final int STATE_WARNING             = 27;
 public static final int STATE_INFO                = 28;
 public static final int STATE_REPLAY_DONE         = 29;
 public static final int STATE_SENDING             = 30;
 public static final int STATE_WAIT_OPPONENT       = 31;
 public static final int STATE_GAME_OVER           = 32;
 public static final int STATE_PLAYER_TURN         = 33;
 public static final int STATE_PLAYER_CASCADE      = 34;
 public static final int STATE_REPLAY              = 35;
 public static final int STATE_AI_TURN             = 36;
 public static final int STATE_AI_CASCADE          = 37;
 public static final int STATE_PAUSED              = 38;
 public static final int STATE_SCOREBOARD          = 39;
 public static final int STATE_OPPONENT_CASCADE    = 40;
 public static final int STATE_IDLE                = 41;

 // Messages from Storage.receive(): a type byte, then its data.
 public static final int MESSAGE_STARTED           = 1;
 public static final int MESSAGE_DATA              = 2;
 public static final int MESSAGE_TURN_ENDED        = 3;
 public static final int MESSAGE_FINISHED          = 4;
 public static final int MESSAGE_LEFT              = 5;
 public static final int MESSAGE_LOST              = 6;

 /**
  * Popup events; EVENT_CLOSE comes from both the tip dialog and the achievement message, and
  * handleEvent tells them apart by source.
  */
 private static final int EVENT_CONTINUE           = 1;
 private static final int EVENT_LEAVE              = 2;
 private static final int EVENT_CLOSE              = 3;

 /** The moves and random draws of the turn being played, and the ones being replayed. */
 public static ByteArrayOutputStream recording      = new ByteArrayOutputStream();
 public static ByteArrayInputStream  playback       = new ByteArrayInputStream(new byte[0]);
 /**
  * The subclass sets replaying while receiving data, and handleMessage then switches to
  * STATE_REPLAY.
  */
 public static boolean               replaying      = false;
 public static boolean               recordingMoves = false;
 /**
  * Chooses between the offline paths (save, delete the save) and the online ones (Storage leave
  * and close).
  */
 public static boolean               offline        = true;
 /**
  * Online counters that showScoreboard shows as wins / draws / losses.
  */
 public static int                   bestScore      = 0;
 public static int                   wins           = 0;
 public static int                   draws          = 0;
 public static int                   losses         = 0;

 public int              currentState     = STATE_START;
 public int              nextState        = STATE_START;
 public Session          session          = new Session();
 public ValueTable       moveList         = new ValueTable((byte)1, (byte)5, 120);
 public WrappedText      firstNameLabel   = null;
 public WrappedText      secondNameLabel  = null;
 public WrappedText      firstScoreLabel  = null;
 public WrappedText      secondScoreLabel = null;
 public boolean          menuOpen         = false;
 public boolean          paused           = false;
 public boolean          dialogVisible    = false;
 public boolean          messageVisible   = false;
 public boolean          running          = false;
 public boolean          gameFinished     = false;
 public boolean          playerTurn       = true;
 /**
  * Set 800 ms ahead when the phone's turn starts, for the subclass to wait on; -1 means unset.
  */
 public long             aiMoveTime       = -1L;
 public String           playerName       = "";
 public String           opponentName     = "";
 public Popup            popupMenu        = null;
 public Popup            dialog           = null;
 public Popup            message          = null;
 /** The area the game was given: x, y, width, height. */
 public Rect             area             = null;
 /**
  * When the current state was entered; timed states compare Util.currentTime against it.
  */
 private long            stateTime        = 0L;
 private long            messageTime      = 0L;
 private WrappedText     prompt           = null;
 /**
  * String index of the cached prompt; -1 marks the text that showScoreboard built.
  */
 private int             promptIndex      = -1;

 public GameBase(final int x, final int y, final int width, final int height) {
  super();
  area = new Rect(x, y, width, height);
 }

 public abstract String getName();

 public abstract void prepareTurn();

 public abstract void updatePlayerTurn(final long elapsed);

 public abstract void updateCascade(final long elapsed);

 public abstract void updateAiTurn();

 public abstract void updateAiCascade();

 public abstract void updateReplayPlayback(final long elapsed);

 public abstract void handleInput();

 public abstract void sendIngameRequest(final int id);

 public abstract void receiveIngameRequest(final byte[] data);

 protected abstract void writeState(final DataOutputStream out) throws IOException;

 protected abstract void readState(final DataInputStream in) throws IOException;

 protected void resetGame() {
  session        = new Session();
  currentState   = STATE_START;
  nextState      = STATE_START;
  menuOpen       = false;
  dialogVisible  = false;
  messageVisible = false;
  running        = true;
  gameFinished   = false;
  playerTurn     = true;
  aiMoveTime     = -1L;
  // The pause popup: Continue closes it, and Leave saves the game or tells the opponent.
  popupMenu      = new Popup(this, 0);
  popupMenu.setTitle(new WrappedText(Constants.PAUSED));
  popupMenu.setLeft(new WrappedText(Constants.MENU_CONTINUE), EVENT_CONTINUE);
  popupMenu.setRight(new WrappedText(Constants.LEAVE), EVENT_LEAVE);
 }

 public void setState(final int newState) {
  currentState = newState;
  stateTime    = Util.currentTime;
 }

 /**
  * A change of state during play. The player's turn start counts a round; online it also marks
  * whose turn it is, and the phone's turn starts after a short pause.
  */
 public void switchState(final int newState) {
  setState(newState);
  final int me = Achievements.userIds[0];
  if(newState == STATE_PLAYER_TURN_START) {
   // Rounds count from the first player turn, so round 1 gets the one-second pause in update and
   // later rounds skip it.
   session.roundCount++;
   if(!offline) {
    session.activePlayer = me;
   }
  } else if(newState == STATE_WAIT_OPPONENT) {
   // The active player becomes whichever of the two is not this user.
   session.activePlayer = session.firstPlayer == me ? session.secondPlayer : session.firstPlayer;
  } else if(newState == STATE_AI_TURN) {
   aiMoveTime = Util.currentTime + 800L;
  }
 }

 protected void update(final long elapsed) {
  // An open tip holds the game until it is closed.
  if(dialogVisible) {
   dialog.update(elapsed);
   return;
  }
  if(messageVisible) {
   message.update(elapsed);
   // The achievement message hides 3 s after it appears, without holding the game.
   if(Util.currentTime - messageTime > 3000L) {
    messageVisible = false;
   }
  }
  // The pause menu and handleInput run only before the end; the end states take any key in
  // updateGameOver instead.
  if(currentState != STATE_GAME_OVER && currentState != STATE_SCOREBOARD) {
   if(menuOpen) {
    popupMenu.update(elapsed);
   } else if(InputState.softRight || menuIconTouched()) {
    InputState.resetInput();
    menuOpen = true;
   }
   // Leave in the popup update just above can set finished, so nothing more runs for a game that
   // is ending.
   if(finished) {
    return;
   }
   handleInput();
  }
  switch(currentState) {
   case STATE_START:
    prepareTurn();
    break;
   case STATE_LOBBY:
    // Waits until a user is signed in (id 0 means nobody).
    if(Achievements.userIds[0] != 0) {
     playerName = Achievements.userNames[0];
     switchState(STATE_CONNECTING);
    }
    break;
   case STATE_PLAYER_TURN_START:
    // In the first round the your-turn prompt stays 1 s; later rounds go straight on.
    if(session.roundCount > 1 || Util.currentTime - stateTime > 1000L) {
     switchState(STATE_PLAYER_TURN);
    }
    break;
   case STATE_PLAYER_TURN:
    updatePlayerTurn(elapsed);
    break;
   case STATE_PLAYER_CASCADE:
    updateCascade(elapsed);
    break;
   case STATE_TURN_OVER:
    // Offline the next turn is prepared at once; online the turn goes out as request 2, and the
    // game waits through STATE_SENDING.
    if(offline) {
     prepareTurn();
    } else {
     sendIngameRequest(2);
     nextState = STATE_WAIT_OPPONENT;
     switchState(STATE_SENDING);
    }
    break;
   case STATE_AI_TURN:
    updateAiTurn();
    break;
   case STATE_AI_CASCADE:
    updateAiCascade();
    break;
   case STATE_REPLAY:
    updateReplayPlayback(elapsed);
    break;
   case STATE_REPLAY_DONE:
    prepareTurn();
    break;
   case STATE_SENDING:
    // The sending prompt stays at least 500 ms; a game over with no result yet gets 4, the same
    // result as MESSAGE_FINISHED.
    if(Util.currentTime - stateTime > 500L) {
     if(nextState == STATE_GAME_OVER && session.result == 0) {
      session.result = 4;
     }
     switchState(nextState);
    }
    break;
   case STATE_GAME_OVER:
   case STATE_SCOREBOARD:
    updateGameOver();
    break;
   default:
    break;
  }
 }

 private boolean menuIconTouched() {
  if(!InputState.touch.pressed) {
   return false;
  }
  // The icon is sprite frame 1 placed in the screen's bottom-right corner: a 16x16 frame on a
  // 240x320 screen gives x 224, y 304.
  final Rect icon = Context.sprites.frameSize(1);
  icon.x          = Screen.bounds.width - icon.width;
  icon.y          = Screen.bounds.height - icon.height;
  return Collision.overlaps(InputState.touch.position, icon);
 }

 /**
  * The result is counted once; then any key or tap returns to the main menu.
  */
 private void updateGameOver() {
  // On the first frame of game over the result is settled once: input is cleared and fed to
  // handleInput, an offline save is deleted so Continue disappears from the main menu, and an
  // online connection is closed.
  if(!gameFinished) {
   gameFinished = true;
   running      = false;
   InputState.resetInput();
   handleInput();
   if(offline) {
    Util.deleteRecord(getName());
   } else {
    Storage.close();
   }
   return;
  }
  // The 500 ms guard keeps a key still held at the end from dismissing the result at once.
  if(Util.currentTime - stateTime > 500L &&
     (InputState.firePressed || InputState.softLeft || InputState.softRight ||
      InputState.touch.pressed)) {
   InputState.resetInput();
   // Setting finished lets Application.step drop this state and bring back the main menu.
   finished = true;
  }
 }

 public void handleEvent(final Object source, final int event) {
  if(event == EVENT_CLOSE) {
   if(source == dialog) {
    dialogVisible = false;
   } else {
    messageVisible = false;
   }
  } else if(event == EVENT_CONTINUE) {
   menuOpen = false;
  } else if(event == EVENT_LEAVE) {
   menuOpen = false;
   leave();
  }
 }

 /**
  * Offline the game is saved to go on later; online the opponent is told.
  */
 private void leave() {
  // Offline the game is saved before finishing; online the opponent is told, then Storage closes.
  if(offline) {
   saveGame();
  } else {
   Storage.leave(session.gameId, Achievements.userIds[0]);
   Storage.close();
  }
  finished = true;
 }

 private Popup box(final int stringIndex) {
  // A popup with one OK button that sends EVENT_CLOSE.
  final Popup popup = new Popup(this, 0);
  popup.setTitle(new WrappedText(stringIndex));
  popup.setLeft(new WrappedText(Constants.SOFT_LABEL_OK), EVENT_CLOSE);
  return popup;
 }

 /**
  * The counters of online games and their rating, until a key or tap.
  */
 public void showScoreboard() {
  resetGame();
  // With gameFinished already true, updateGameOver skips its first-pass cleanup, which would
  // delete an offline save, and only waits for a key.
  gameFinished = true;
  setState(STATE_SCOREBOARD);
  // Index -1 makes paintScoreboard reuse this text instead of building a new one from the table.
  promptIndex  = -1;
  prompt       = new WrappedText(Context.getString(Constants.SCORES) + "^" + wins + " / " + draws +
                                 " / " + losses + "^" + Context.getString(Constants.RATING) + " " +
                                 PuzzleGame.computeScore());
  // Wrapped to the area width less 16, matching the 8 px margins that paintText draws with.
  prompt.wrap(area.width - 16);
 }

 public void showTip(final int stringIndex) {
  dialog        = box(stringIndex);
  dialogVisible = true;
 }

 public void showAchievement(final int stringIndex) {
  message        = box(stringIndex);
  messageVisible = true;
  // Starts the 3 s timer that update checks.
  messageTime    = Util.currentTime;
 }

 /**
  * Turns a message of the server into game state.
  */
 public void handleMessage(final byte[] data) {
  // Byte 0 is the message type, so the data stream starts at byte 1.
  final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1,
                                                                          data.length - 1));
  final int me = Achievements.userIds[0];
  try {
   switch(data[0]) {
    case MESSAGE_STARTED:
     session.gameId       = in.readInt();
     session.firstPlayer  = in.readInt();
     session.secondPlayer = in.readInt();
     session.activePlayer = session.firstPlayer;
     session.roundCount   = 0;
     final String first   = in.readUTF();
     final String second  = in.readUTF();
     // Names arrive as first then second, and the opponent is whichever is not this user; the
     // labels are cleared so they are rebuilt with the new names.
     opponentName         = session.firstPlayer == me ? second : first;
     firstNameLabel       = null;
     secondNameLabel      = null;
     // The first player moves first.
     playerTurn           = session.firstPlayer == me;
     if(playerTurn) {
      // The first player's board is the one both play on.
      sendIngameRequest(1);
      prepareTurn();
     } else {
      switchState(STATE_WAIT_OPPONENT);
     }
     break;
    case MESSAGE_DATA:
     // The payload is the message without its type byte.
     final byte[] payload = new byte[data.length - 1];
     System.arraycopy(data, 1, payload, 0, payload.length);
     receiveIngameRequest(payload);
     if(replaying) {
      switchState(STATE_REPLAY);
     }
     break;
    case MESSAGE_FINISHED:
     // session.result records why play ended: 4 when the game finished, 3 when the opponent left,
     // 2 when the connection was lost.
     session.result = 4;
     switchState(STATE_GAME_OVER);
     break;
    case MESSAGE_LEFT:
     session.result = 3;
     switchState(STATE_GAME_OVER);
     break;
    case MESSAGE_LOST:
     session.result = 2;
     switchState(STATE_GAME_OVER);
     break;
    default:
     break;
   }
  } catch(IOException e) {
   // A message that cannot be read ends the game the same way as a lost connection.
   session.result = 2;
   switchState(STATE_GAME_OVER);
  }
 }

 /**
  * Saves what the game needs to go on: session, turn, names, the turn's recording, then the
  * boards through writeState.
  */
 private void saveGame() {
  try {
   // The write order here must match the read order in restoreState field by field.
   final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   final DataOutputStream out        = new DataOutputStream(bytes);
   out.writeInt(session.gameId);
   out.writeInt(session.result);
   out.writeInt(session.firstPlayer);
   out.writeInt(session.secondPlayer);
   out.writeInt(session.activePlayer);
   out.writeInt(session.roundCount);
   out.writeBoolean(playerTurn);
   out.writeUTF(playerName);
   out.writeUTF(opponentName);
   out.writeBoolean(recordingMoves);
   out.writeBoolean(replaying);
   // Each stream is length-prefixed by writeBytes so that restoreState knows where it ends.
   writeBytes(out, recording.toByteArray());
   // Only the unread part of playback is saved, and reading it moves the stream to its end.
   final byte[] rest = new byte[playback.available()];
   playback.read(rest, 0, rest.length);
   writeBytes(out, rest);
   writeState(out);
   out.close();
   Util.writeRecord(getName(), bytes.toByteArray());
  } catch(Exception e) {
   // A failed save is only printed, and leave still finishes the game.
   e.printStackTrace();
  }
 }

 private static void writeBytes(final DataOutputStream out, final byte[] data)
         throws IOException {
  // An int length, then the bytes; a 3-byte array takes 7 bytes.
  out.writeInt(data.length);
  out.write(data);
 }

 private static byte[] readBytes(final DataInputStream in) throws IOException {
  // readFully throws EOFException when fewer bytes remain than the stored length.
  final byte[] data = new byte[in.readInt()];
  in.readFully(data);
  return data;
 }

 public void restoreState() {
  try {
   final DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                                                   Util.readRecord(getName())));
   session.gameId       = in.readInt();
   session.result       = in.readInt();
   session.firstPlayer  = in.readInt();
   session.secondPlayer = in.readInt();
   session.activePlayer = in.readInt();
   session.roundCount   = in.readInt();
   playerTurn           = in.readBoolean();
   playerName           = in.readUTF();
   opponentName         = in.readUTF();
   recordingMoves       = in.readBoolean();
   replaying            = in.readBoolean();
   recording            = new ByteArrayOutputStream();
   // The recording is recreated and refilled, so moves recorded after the restore are appended to
   // the saved ones.
   recording.write(readBytes(in));
   playback             = new ByteArrayInputStream(readBytes(in));
   readState(in);
  } catch(Exception e) {
   // Any failure, including a missing record, becomes an unchecked exception; Application offers
   // Continue only when the record exists.
   throw new RuntimeException("No saved game: " + e);
  }
 }

 // Paint helpers: each draws its text from the string table over the board.

 private void paintText(final Graphics g, final int stringIndex, final boolean centered) {
  // The prompt is cached by string index and rebuilt and rewrapped only when a different text is
  // asked for.
  if(prompt == null || promptIndex != stringIndex) {
   promptIndex = stringIndex;
   prompt      = new WrappedText(stringIndex);
   prompt.wrap(area.width - 16);
  }
  final int h = prompt.getHeight() + 8;
  // Centered puts the box in the vertical middle, otherwise 18 px above the bottom: for a 320 px
  // area and a 30 px prompt (h 38), y is 141 centered or 264 at the bottom.
  final int y = area.y + (centered ? (area.height - h) >> 1 : area.height - h - 18);
  // The box is inset 4 px from the area, and the text sits 4 px inside it.
  Highlighter.draw(g, 0, area.x + 4, y, area.width - 8, h);
  prompt.draw(g, area.x + 8, y + 4, 0);
 }

 public void paintPrompt(final Graphics g) {
  // Every state not tested below shows the waiting text.
  int text = Constants.WAITING;
  if(currentState == STATE_PLAYER_TURN_START) {
   text = Constants.YOUR_TURN;
  } else if(currentState == STATE_CONNECTING) {
   text = Constants.CONNECTING;
  } else if(currentState == STATE_SENDING) {
   text = Constants.SENDING_MOVES;
  } else if(currentState == STATE_GAME_OVER) {
   text = Constants.PRESS_KEY;
  }
  paintText(g, text, true);
 }

 public void paintWaiting(final Graphics g) {
  paintText(g, Constants.WAITING, false);
 }

 public void paintWin(final Graphics g) {
  paintText(g, Constants.WIN, true);
 }

 public void paintLose(final Graphics g) {
  paintText(g, Constants.LOSE, true);
 }

 public void paintDraw(final Graphics g) {
  paintText(g, Constants.DRAW, true);
 }

 public void paintConnectionLost(final Graphics g) {
  paintText(g, Constants.CONNECTION_LOST, true);
 }

 public void paintOpponentQuit(final Graphics g) {
  paintText(g, Constants.OPPONENT_LEFT, true);
 }

 public void paintHelp(final Graphics g) {
  paintText(g, Constants.HELP, true);
 }

 public void paintLoading(final Graphics g) {
  paintText(g, Constants.LOADING, true);
 }

 public void paintPauseMenu(final Graphics g) {
  paintText(g, Constants.PAUSED, true);
 }

 public void paintScoreboard(final Graphics g) {
  paintText(g, -1, true); // the text showScoreboard made
 }
}
