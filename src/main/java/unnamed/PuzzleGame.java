/*
 * Runs a two-player, turn-based match-three puzzle on an 8×8 grid, covering drawing, input,
 * scoring, a computer opponent and the exchange of turns over the network. Each tile byte keeps
 * its type in the low four bits: 0x10 marks a cell cleared by a line or by types 9 and 10, 0x20
 * marks the 3×3 area cleared by types 8 and 11, and -1 is an empty cell. During a turn, every
 * random draw that shapes the board is written to a byte recording, along with each swap and each
 * timeout. The same code reads those bytes back from playback during a replay, so draws must
 * happen in the same order on both paths. Offline, the computer plays on secondBoard with
 * near-instant timings, and its recording then replays on board at normal speed; online, the
 * recording is sent to or received from the other player. The update methods move a board through
 * blink, fall, refill and cascade phases, and they take input or end a turn only once every phase
 * and score popup has finished.
 */
package unnamed;

import com.softdp.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Extends GameBase, which is where the unqualified state ids, currentState, nextState,
 * switchState, the recording and playback streams, the move list and the session come from. The
 * update methods below act as the per-state handlers of that state machine.
 */
public final class PuzzleGame extends GameBase {

    public static final int STATE_BASE = Constants.ID_BASE + 46;
    /**
     * Career counters kept across games. handleInput changes them only when an online game ends:
     * streak grows per win and drops to 0 on a loss, gamesPlayed counts wins, losses, draws and
     * opponent quits, and connectionsLost counts games that ended with result 2.
     */
    public static int streak;
    public static int gamesPlayed;
    public static int connectionsLost;

    /**
     * Ids handed to showAchievement when Achievements flags 0, 1 and 2 are first unlocked in
     * handleInput.
     */
    private static int ACHIEVEMENT_HUNDRED_GAMES = Constants.ID_BASE + 24;
    private static int ACHIEVEMENT_WIN_STREAK = Constants.ID_BASE + 25;
    private static int ACHIEVEMENT_SCORE = Constants.ID_BASE + 44;

    /**
     * One flag per tip index. The first time a situation occurs, its flag is set and a one-time
     * tip is shown. Indices 0 and 2 to 7 are used in this class.
     */
    public static boolean[] shownTips;

    /**
     * Maps a tile type (the low four bits) to the animation drawBoard plays for it. drawBoard
     * reads the values as a byte array and requires valueType 1.
     */
    private static final ValueTable TILE_SET;
    /**
     * Level tables with one row per level. ENDLESS_LEVELS is used when offline and CLASSIC_LEVELS
     * when online; every lookup picks between them with the offline flag.
     */
    private static final int[][] ENDLESS_LEVELS;
    private static final int[][] CLASSIC_LEVELS;
    /**
     * Sheet used directly for backgrounds, cell frames and HUD markers, and copied for per-cell
     * and beam sprites. Its frame and position are overwritten before each paint, so their values
     * carry no meaning between calls.
     */
    private Sprite spriteSheet;
    /**
     * board is the board shown on screen and played on by the local player and by replays.
     * secondBoard is where the computer tries its move offline; prepareTurn refills it from board
     * before each computer turn.
     */
    private Board board;
    private Board secondBoard;
    /**
     * Drives the cursor colour cycle in drawBoard. highlightPhase moves by highlightStep each time
     * the cursor is drawn, and the step flips sign at the ends of 0 to 255.
     */
    private short highlightPhase;
    private short highlightStep;
    private SceneManager sceneManager;
    private Scene scene;
    /**
     * Flipped on each updateAnimations pass that does not start a fall; drawBoard shows the match
     * overlay only while it is true, which makes matched cells flicker.
     */
    private static boolean blinkOn;
    /**
     * Pixels that flagged cells are pushed down during the fall. It is static, so both boards
     * share one value, and drawBoard applies it only while a board's fallTime is set.
     */
    private static int fallOffset;

    /**
     * Allocates both boards' 8×8 arrays, indexed [column][row], and 100 popup slots per board.
     * These sizes are the bounds that every loop and isOnBoard check in this class assumes.
     */
    public PuzzleGame(int x, int y, int width, int height, byte variant,
                      InputState inputState, Renderer renderer) {
        super(x, y, width, height);
        highlightPhase = 0;
        highlightStep = 15;
        board = new Board();
        board.tiles = new byte[8][8];
        board.goals = new boolean[8][8];
        board.frozen = new byte[8][8];
        board.tileSprites = new Sprite[8][8];
        board.overlaySprites = new Sprite[8][8];
        secondBoard = new Board();
        secondBoard.tiles = new byte[8][8];
        secondBoard.goals = new boolean[8][8];
        secondBoard.frozen = new byte[8][8];
        secondBoard.tileSprites = new Sprite[8][8];
        secondBoard.overlaySprites = new Sprite[8][8];
        board.popupScores = new int[100];
        board.popupX = new int[100];
        board.popupY = new int[100];
        board.popupSpeed = new int[100];
        secondBoard.popupScores = new int[100];
        secondBoard.popupX = new int[100];
        secondBoard.popupY = new int[100];
        secondBoard.popupSpeed = new int[100];
    }

    /**
     * Serialises one turn message as an int id followed by its payload: id 1 carries board through
     * writeTo, and id 2 carries the current move recording prefixed by its length. Any other id
     * throws before anything is sent, and an IOException is rethrown unchecked.
     * receiveIngameRequest must decode exactly this layout.
     */
    public final void sendIngameRequest(int ingameRequestId) {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(outputstream);
        try {
            dataoutputstream.writeInt(ingameRequestId);
            if (ingameRequestId == 1) {
                board.writeTo(dataoutputstream);
            } else if (ingameRequestId == 2) {
                byte[] moves = recording.toByteArray();
                dataoutputstream.writeInt(moves.length);
                for (int i = 0; i < moves.length; i++) {
                    dataoutputstream.writeByte(moves[i]);
                }
            } else {
                throw new RuntimeException("Unknown ingameRequestId = " + ingameRequestId);
            }
            dataoutputstream.close();
            byte data[] = outputstream.toByteArray();
            // The message is addressed by the session's game id and the local user id; ids 1 and 2
            // are the only ones receiveIngameRequest accepts.
            Storage.sendData(session.gameId, Achievements.userIds[0], data);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            throw new RuntimeException(ioexception.toString());
        }
    }

    /**
     * Decodes a message built by sendIngameRequest. Id 1 replaces board through readFrom. Id 2
     * turns the move bytes into the playback stream and switches from recording to replay mode, so
     * the next updateReplayPlayback runs repeat the sender's turn on board.
     */
    public final void receiveIngameRequest(byte data[]) {
        ByteArrayInputStream bytearrayinputstream =
                new ByteArrayInputStream(data);
        DataInputStream datainputstream =
                new DataInputStream(bytearrayinputstream);
        try {
            int i = datainputstream.readInt();
            if (i == 1) {
                board.readFrom(datainputstream);
            } else if (i == 2) {
                int length = datainputstream.readInt();
                // The declared length must lie between 0 and the bytes still unread. A negative or
                // oversized value fails before the array is allocated, and the resulting
                // IOException becomes a RuntimeException below.
                if (length < 0 || length > datainputstream.available())
                    throw new IOException("Wrong moves length = " + length);
                byte moves[] = new byte[length];
                for (int j = 0; j < moves.length; j++) {
                    moves[j] = datainputstream.readByte();
                }
                playback = new ByteArrayInputStream(moves);
                replaying = true;
                recordingMoves = false;
            } else {
                throw new RuntimeException("Unknown ingameRequestId = " + i);
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            throw new RuntimeException(ioexception.toString());
        }
    }

    public final String getName() {
        return "minigame1";
    }

    /**
     * Resets the per-game presentation: the labels are dropped so drawHud rebuilds them, recording
     * and replay are switched off, the sprite sheet and scene are new, popups are cleared and the
     * turn clock is stopped. Scores and level are left to the caller, which sets them after this
     * returns.
     */
    protected final void resetGame() {
        super.resetGame();
        firstNameLabel = null;
        secondNameLabel = null;
        firstScoreLabel = null;
        secondScoreLabel = null;
        recordingMoves = false;
        replaying = false;
        spriteSheet = new Sprite(Context.resources.spriteDefinition, Context.resources.spriteImage);
        // Counts down from the last slot. The chained assignment zeroes all four parallel popup
        // arrays at slot i in one statement.
        for (int i = board.popupScores.length; --i >= 0;) {
            board.popupScores[i] =
                    board.popupX[i] =
                            board.popupY[i] =
                                    board.popupSpeed[i] = 0;
        }

        board.popupCount = 0;
        sceneManager = new SceneManager(this, new WrappedText(-1));
        scene = new Scene(new WrappedText(-1), 0);
        sceneManager.setScene(scene);
        // A deadline of -1 means the turn clock has not started; updatePlayerTurn sets it on its
        // first run.
        board.setDeadline(-1L);
        menuOpen = false;
        paused = false;
    }

    /**
     * Starts an offline game with the local player moving first. resetGame runs first, so
     * replaying and recordingMoves are off and the opening board and goals are drawn at random
     * with nothing recorded. Setting level to -1 lets advanceLevel step to row 0 of the table.
     */
    public final void startNewGame() {
        board.finished = false;
        offline = true;
        resetGame();
        board.firstScore = 0;
        board.secondScore = 0;
        board.level = -1;
        advanceLevel(board);
        playerTurn = true;
        // secondPlayer -1 stands for the computer: addScore credits points scored outside the
        // local turn states to secondScore, because that slot never equals the local id.
        session.gameId = -1;
        session.result = 0;
        session.firstPlayer = Achievements.userIds[0];
        session.secondPlayer = -1;
        session.activePlayer = Achievements.userIds[0];
        playerName = Context.getString(2).toString();
        opponentName = Context.getString(3).toString();
        super.setState(STATE_START);
    }

    /**
     * Restores a saved offline game. After restoreState, the first slot is reassigned to the
     * current local user id, and activePlayer follows it when the saved turn belonged to the first
     * slot, so the HUD markers and addScore still recognise the local player.
     */
    public final void resumeGame() {
        offline = true;
        resetGame();
        super.setState(STATE_START);
        restoreState();
        if (session.activePlayer == session.firstPlayer)
            session.activePlayer = Achievements.userIds[0];
        session.firstPlayer = Achievements.userIds[0];
    }

    /**
     * Builds the opening board locally, then shows the lobby when the local user id is 0 and
     * otherwise starts connecting with both player slots unset (-1). Storage.open runs on either
     * path.
     */
    public final void startOnlineGame() {
        board.finished = false;
        offline = false;
        resetGame();
        board.firstScore = 0;
        board.secondScore = 0;
        board.level = -1;
        advanceLevel(board);
        if (Achievements.userIds[0] == 0) {
            Context.lobby.reset();
            Context.lobby.refresh();
            super.setState(STATE_LOBBY);
        } else {
            session.gameId = -1;
            session.result = 0;
            session.firstPlayer = -1;
            session.secondPlayer = -1;
            playerName = Achievements.userNames[0];
            opponentName = Context.getString(3).toString();
            super.setState(STATE_CONNECTING);
        }
        Storage.open(Achievements.userIds[0]);
    }

    /**
     * Moves board to the next table row and builds a fresh grid for it: cells are cleared, tiles
     * are regenerated until playable, goal cells are placed and the cursor and selection are
     * reset. Both game starts call it with level -1 to get row 0.
     */
    private void advanceLevel(Board board) {
        // At the table's last row the call changes nothing, so level never indexes past the table.
        if (board.level + 1 >= (offline ? ENDLESS_LEVELS : CLASSIC_LEVELS).length)
            return;
        board.level++;
        board.levelTicks = 0;
        board.exploding = false;
        board.explosionTime = -1L;
        board.resetEffects();
        // Empties every cell and drops all goals and freezes before the regeneration below.
        for (int i = 8; --i >= 0;) {
            for (int j = 8; --j >= 0;) {
                board.tiles[j][i] = -1;
                board.goals[j][i] = false;
                board.frozen[j][i] = 0;
            }
        }
        // Regenerates the whole grid until stabilizeBoard accepts it, that is until some swap
        // makes a match and both a horizontal and a vertical two-tile pair can be completed.
        do {
            fillBoard(board);
        } while (!stabilizeBoard(board));
        // Places column 1's count of goals on distinct cells: 5 for offline row 0 and 10 for
        // online row 0. A draw that hits an existing goal is retried without counting, but its
        // pair is still recorded, so replay reads the same number of pairs. In replay, a valid
        // pair from playback replaces the random draw, while an off-grid pair keeps the draw.
        for (int k = (offline ? ENDLESS_LEVELS : CLASSIC_LEVELS)[board.level][1]; k > 0;) {
            byte x = (byte) Math.abs(Util.random.nextInt() % 8);
            byte y = (byte) Math.abs(Util.random.nextInt() % 8);
            if (replaying) {
                int px = playback.read();
                int py = playback.read();
                if (isOnBoard(px, py)) {
                    x = (byte) px;
                    y = (byte) py;
                }
            }
            if (recordingMoves) {
                recording.write(x);
                recording.write(y);
            }
            if (!board.goals[x][y]) {
                board.goals[x][y] = true;
                k--;
            }
        }

        board.cursorY = 0;
        board.cursorX = 0;
        board.selectedY = -1;
        board.selectedX = -1;
        // A level tip appears only when a level after the first starts during the local player's
        // turn or cascade, during a replay, or on the replay-done screen in the local player's
        // turn. Tip 36 appears the first time and tip 21 after that.
        if ((currentState == STATE_PLAYER_TURN || currentState == STATE_PLAYER_CASCADE ||
                (currentState == STATE_REPLAY_DONE && session.activePlayer == Achievements.userIds[0]) ||
                currentState == STATE_REPLAY) && board.level > 0) {
            if (!shownTips[7]) {
                shownTips[7] = true;
                showTip(36);
            } else {
                showTip(21);
            }
        }
        // Popups from the previous level are discarded so the new grid starts with none in flight.
        for (int i = board.popupScores.length; --i >= 0;) {
            board.popupScores[i] =
                    board.popupX[i] =
                            board.popupY[i] =
                                    board.popupSpeed[i] = 0;
        }
        board.popupCount = 0;
    }

    /**
     * Runs after a turn's animations have finished: it counts down freezes, regenerates an
     * unplayable grid and checks whether the goals are done. updateCascade, updateAiTurn,
     * updateAiCascade and updateReplayPlayback all call it once the board is idle.
     */
    private void settleBoard(Board board) {
        // Each settle lowers a frozen cell by one, so the freeze of 5 set by type 9 lifts after
        // five settles.
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                if (board.frozen[i][j] > 0)
                    board.frozen[i][j]--;

        // A grid with no usable move gets new tiles until it has one, and any explosion or beam is
        // cancelled. fillBoard writes only tiles, so goals and freezes stay where they were.
        while (!stabilizeBoard(board)) {
            fillBoard(board);
            board.exploding = false;
            board.beamActive = false;
        }
        // With no goal left the board is marked finished, which updatePlayerTurn turns into the
        // game-over path. Keys are released so no press carries over, and the scene label switches
        // to string 21.
        if (board.countGoals() == 0) {
            board.finished = true;
            InputState.releaseKeys();
            scene.label.setText(Context.getString(21).toString());
            running = false;
            board.exploding = false;
            board.beamActive = false;
        }
    }

    // Collects every swap that produces a match into the move list.
    private void collectMoves(Board board, boolean restrict) {
        // The list is cleared first, so it then holds only this board's moves, each stored as {x1,
        // y1, x2, y2}. goalsLeft is counted once, before any trial swap changes the tiles.
        moveList.clear();
        int goalsLeft = board.countGoals();
        // Each cell tries a swap with its right neighbour and with its lower neighbour, which
        // covers every adjacent pair once, and each trial is undone right after the test. A swap
        // involving a frozen cell does nothing, so such a pair is listed only when the unchanged
        // board already has a line.
        for (int j = 0; j < 8; j++) {
            for (int k = 0; k < 8; k++) {
                if (j < 7) {
                    swapTiles(board, j, k, j + 1, k);
                    // With restrict set, a match-making swap is dropped only when all three hold:
                    // secondScore is above column 7 of the level row, exactly one goal is left,
                    // and hitsGoal reports a goal hit. Row 0 has Integer.MAX_VALUE there, so
                    // level 0 never drops a move.
                    if (checkMatches(board, false))
                        if (!restrict ||
                                board.secondScore <=
                                        (offline ? ENDLESS_LEVELS : CLASSIC_LEVELS)[board.level][7] ||
                                goalsLeft != 1 || !hitsGoal(board)) {
                            int move[] = {
                                    j, k, j + 1, k
                            };
                            moveList.put(moveList.nextKey++,
                                    move);
                        }
                    swapTiles(board, j, k, j + 1, k);
                }
                if (k < 7) {
                    swapTiles(board, j, k, j, k + 1);
                    if (checkMatches(board, false))
                        if (!restrict ||
                                board.secondScore <=
                                        (offline ? ENDLESS_LEVELS : CLASSIC_LEVELS)[board.level][7] ||
                                goalsLeft != 1 || !hitsGoal(board)) {
                            int move[] = {
                                    j, k, j, k + 1
                            };
                            moveList.put(moveList.nextKey++,
                                    move);
                        }
                    swapTiles(board, j, k, j, k + 1);
                }
            }

        }
    }

    /**
     * Draws the screen for the current state. The lobby paints itself and returns; every other
     * state gets the two colour bands, the tiled band and the corner frames, then the board, HUD
     * and an overlay chosen by state. The menu or its corner frame, the dialog and the message go
     * on top. An unlisted state throws.
     */
    public final void paint(Graphics g) {
        if (currentState == STATE_LOBBY) {
            HudRenderer.paint(g);
            Renderer.paintBackground(g);
            Context.lobby.paint(g);
            return;
        }
        int bandWidth = spriteSheet.getFrame(0).width;
        int bandHeight = spriteSheet.getFrame(0).height;
        // Subtraction binds before the shift, so this is (height − bandHeight) / 2: a 320-pixel
        // screen with a 40-pixel band puts the band at 140, with purple above it and pale lilac
        // below.
        int bandTop = Screen.bounds.height - bandHeight >> 1;
        g.setColor(0x7357b3);
        g.fillRect(0, 0, Screen.bounds.width, bandTop);
        g.setColor(0xe5dbed);
        g.fillRect(0, bandTop + bandHeight, Screen.bounds.width, (Screen.bounds.height - bandTop) - bandHeight);
        spriteSheet.frame = 0;
        spriteSheet.position.x = 0;
        // Frame 0 is repeated across the screen at bandTop, starting at x 0, until it passes the
        // right edge.
        for (spriteSheet.position.y = bandTop; spriteSheet.position.x < Screen.bounds.width; spriteSheet.position.x += bandWidth)
            spriteSheet.paint(g);

        spriteSheet.frame = 5;
        spriteSheet.position.x = 0;
        spriteSheet.position.y = Screen.bounds.height - 1;
        spriteSheet.paint(g);
        spriteSheet.frame = 4;
        spriteSheet.position.x = Screen.bounds.width - 1;
        spriteSheet.position.y = Screen.bounds.height - 1;
        spriteSheet.paint(g);
        if (currentState != STATE_START) {
            if (currentState == STATE_MENU || currentState == STATE_SUBMENU)
                paintPrompt(g);
            else if (currentState == STATE_HELP) {
                drawBoard(g, board, false);
                drawHud(g, board);
                paintHelp(g);
            } else if (currentState == STATE_LOADING)
                paintLoading(g);
            else if (currentState == STATE_CONNECTING || currentState == STATE_JOINING ||
                    currentState == STATE_INVITING || currentState == STATE_WAITING_START ||
                    currentState == STATE_ERROR)
                paintPrompt(g);
            else if (currentState == STATE_TURN_OVER || currentState == STATE_CONFIRM_EXIT ||
                    currentState == STATE_CONFIRM_SURRENDER || currentState == STATE_CONFIRM_RESTART ||
                    currentState == STATE_LEVEL_UP || currentState == STATE_AI_TURN_START ||
                    currentState == STATE_OPPONENT_MOVE || currentState == STATE_PLAYER_TURN_START ||
                    currentState == STATE_OPPONENT_TURN_START || currentState == STATE_OUT_OF_MOVES ||
                    currentState == STATE_SHUFFLE || currentState == STATE_SYNC ||
                    currentState == STATE_SYNC_DONE || currentState == STATE_NOTICE ||
                    currentState == STATE_TIP || currentState == STATE_BONUS ||
                    currentState == STATE_WARNING || currentState == STATE_INFO ||
                    currentState == STATE_REPLAY_DONE) {
                drawBoard(g, board, false);
                drawHud(g, board);
                // Turn-start and replay-done screens show their prompt only while
                // session.roundCount is at most 1. Every other state in this group always shows
                // it.
                if (currentState != STATE_REPLAY_DONE && currentState != STATE_PLAYER_TURN_START &&
                        currentState != STATE_OPPONENT_TURN_START || session.roundCount <= 1)
                    paintPrompt(g);
            } else if (currentState == STATE_SENDING) {
                drawBoard(g, board, false);
                drawHud(g, board);
                if (nextState == STATE_WAIT_OPPONENT)
                    paintWaiting(g);
                else
                    paintPrompt(g);
            } else if (currentState == STATE_GAME_OVER) {
                drawBoard(g, board, false);
                drawHud(g, board);
                // Result 2 and 3 have their own overlays. Results 4 to 6 are turned into win, lose
                // or draw by comparing scores from the local player's side, and any other result
                // shows the prompt.
                if (session.result == 2)
                    paintConnectionLost(g);
                else if (session.result == 3)
                    paintOpponentQuit(g);
                else if (session.result == 4 ||
                        session.result == 5 ||
                        session.result == 6) {
                    // A local user who is in neither slot gets no result overlay.
                    if (session.firstPlayer == Achievements.userIds[0]) {
                        if (board.firstScore > board.secondScore)
                            paintWin(g);
                        else if (board.firstScore < board.secondScore)
                            paintLose(g);
                        else
                            paintDraw(g);
                    } else if (session.secondPlayer == Achievements.userIds[0]) {
                        if (board.firstScore > board.secondScore)
                            paintLose(g);
                        else if (board.firstScore < board.secondScore)
                            paintWin(g);
                        else
                            paintDraw(g);
                    }
                } else {
                    paintPrompt(g);
                }
            } else if (currentState == STATE_PLAYER_TURN || currentState == STATE_PLAYER_CASCADE ||
                    currentState == STATE_REPLAY) {
                drawBoard(g, board, true);
                drawHud(g, board);
            } else if (currentState == STATE_AI_TURN || currentState == STATE_AI_CASCADE) {
                drawBoard(g, board, false);
                drawHud(g, board);
                paintWaiting(g);
            } else if (currentState == STATE_PAUSED) {
                drawBoard(g, board, false);
                drawHud(g, board);
                paintPauseMenu(g);
            } else if (currentState == STATE_SCOREBOARD)
                paintScoreboard(g);
            else if (currentState == STATE_WAIT_OPPONENT ||
                    currentState == STATE_OPPONENT_CASCADE) {
                drawBoard(g, board, false);
                drawHud(g, board);
                paintWaiting(g);
            } else if (currentState == STATE_IDLE) {
                drawBoard(g, board, false);
                drawHud(g, board);
            } else {
                throw new RuntimeException("Wrong currentState = " + currentState);
            }
        }

        // When the menu is closed, frame 1 is painted in the bottom-right corner instead of it.
        if (menuOpen)
            popupMenu.paint(g);
        else {
            spriteSheet.frame = 1;
            spriteSheet.position.x = Screen.bounds.width - 1;
            spriteSheet.position.y = Screen.bounds.height - 1;
            spriteSheet.paint(g);
        }
        if (dialogVisible)
            dialog.paint(g);
        if (messageVisible)
            message.paint(g);
    }

    /**
     * Paints the top strip and every non-empty cell with its background frame, tile and overlay
     * sprites, then the selection blink, the match overlay, the cursor and the beam. It also
     * changes state: it creates cell sprites on demand, picks animations from the tile flags, and
     * clears area-special cells once their animation ends.
     */
    private void drawBoard(Graphics g, Board board, boolean showCursor) {
        int tileSize = spriteSheet.getFrame(6).width;
        int boardSize = 8 * tileSize;
        int left = Screen.bounds.width - boardSize >> 1;
        // The shift covers the whole sum, so top = (topBarHeight + height − boardSize) / 2. With a
        // 20-pixel bar, a 320-pixel screen and 20-pixel tiles (board 160), the board starts at 90.
        // updateScorePopups, drawHud and updatePlayerTurn repeat this formula and must match it.
        int top = Context.layout.topBarHeight +
                (Screen.bounds.height - boardSize) >> 1;
        int stripWidth = spriteSheet.getFrame(3).width;
        spriteSheet.frame = 3;
        spriteSheet.position.x = 0;
        spriteSheet.position.y = 0;
        while (spriteSheet.position.x < Screen.bounds.width) {
            spriteSheet.paint(g);
            spriteSheet.position.x += stripWidth;
        }
        // Cells are visited from the bottom row up and from right to left, with x and y taken from
        // the tile size.
        for (int row = 8; --row >= 0;) {
            int y = top + row * tileSize;
            for (int col = 8; --col >= 0;) {
                byte value = board.tiles[col][row];
                byte type = (byte) (value & 0xf);
                if (value == -1) {
                    continue;
                }
                int x = left + col * tileSize;
                // Cell sprites are copies of the sheet made on first use. They are made again
                // whenever the frames or the image are gone, or the image was released.
                if (board.tileSprites[col][row] == null ||
                        board.tileSprites[col][row].frames == null ||
                        board.tileSprites[col][row].image == null ||
                        board.tileSprites[col][row].image.isReleased()) {
                    board.tileSprites[col][row] =
                            spriteSheet.copy();
                    Util.prepareSprite(board.tileSprites[col][row]);
                }
                if (board.overlaySprites[col][row] == null ||
                        board.overlaySprites[col][row].frames == null ||
                        board.overlaySprites[col][row].image == null ||
                        board.overlaySprites[col][row].image.isReleased()) {
                    board.overlaySprites[col][row] =
                            spriteSheet.copy();
                    Util.prepareSprite(board.overlaySprites[col][row]);
                }
                if (board.tiles[col][row] == -1) {
                    board.tileSprites[col][row].setAnimation(35);
                    board.tileSprites[col][row].transform = 0;
                } else {
                    // A 0x20 cell keeps the animation activateTile gave it. Its type 8 or type 11
                    // centre decides when the whole area is emptied.
                    if ((value & 0x20) != 0) {
                        // A type 8 cell empties all 0x20 cells once its own animation ends. A type
                        // 11 centre does the same only while it still plays animation 24, and it
                        // also ends the explosion wait early.
                        if (type == 8) {
                            if (board.tileSprites[col][row].isAnimationDone())
                                removeMarkedTiles(board);
                        } else if (type == 11 &&
                                board.tileSprites[col][row].animationId ==
                                        24 &&
                                board.tileSprites[col][row].isAnimationDone()) {
                            removeMarkedTiles(board);
                            board.exploding = false;
                            board.explosionTime = -1L;
                            board.resetEffects();
                        }
                    } else {
                        // Types missing from TILE_SET get animation -1. The animation restarts
                        // only when it changes, so a steady tile keeps looping instead of
                        // restarting every frame.
                        int index = TILE_SET.indexOf(type);
                        byte animation = -1;
                        if (index != -1) {
                            if (TILE_SET.valueType != 1)
                                throw new RuntimeException("getValueByte: value type error.");
                            animation = ((byte[]) TILE_SET.values)[index];
                        }
                        if (board.tileSprites[col][row].animationId != animation) {
                            board.tileSprites[col][row].setAnimation(animation);
                            board.tileSprites[col][row].restart();
                        }
                    }
                    // A frozen cell gets overlay animation 11, set only on change so it keeps
                    // running; an unfrozen cell gets 35.
                    if (board.frozen[col][row] > 0) {
                        if (board.overlaySprites[col][row].animationId != 11)
                            board.overlaySprites[col][row].setAnimation(11);
                    } else {
                        board.overlaySprites[col][row].setAnimation(35);
                    }
                }
                spriteSheet.position.x = x;
                spriteSheet.position.y = y;
                // Only cells flagged 0x10 slide while a fall is running. The same offset goes on
                // the background frame, the tile sprite and the overlay sprite so they move
                // together.
                if (board.fallTime != -1L && (value & 0x10) != 0)
                    spriteSheet.position.y += fallOffset;
                board.tileSprites[col][row].position.x = x;
                board.tileSprites[col][row].position.y = y;
                if (board.fallTime != -1L && (value & 0x10) != 0)
                    board.tileSprites[col][row].position.y += fallOffset;
                board.overlaySprites[col][row].position.x = x;
                board.overlaySprites[col][row].position.y = y;
                if (board.fallTime != -1L && (value & 0x10) != 0)
                    board.overlaySprites[col][row].position.y += fallOffset;
                // Goal cells use frame 7 whatever their type. Other cells use frame 8 for types 8
                // to 12 and frame 6 for the rest.
                if (type >= 8 && type <= 12) {
                    if (board.goals[col][row])
                        spriteSheet.frame = 7;
                    else
                        spriteSheet.frame = 8;
                } else if (board.goals[col][row])
                    spriteSheet.frame = 7;
                else
                    spriteSheet.frame = 6;
                spriteSheet.paint(g);
                if (board.tileSprites[col][row] != null) {
                    board.tileSprites[col][row].position.x =
                            spriteSheet.position.x;
                    board.tileSprites[col][row].position.y =
                            spriteSheet.position.y;
                    // These are the animations activateTile gives the 3×3 area of a type 11 cell.
                    // They are drawn half a tile right of and below the cell corner.
                    if (board.tileSprites[col][row].animationId == 19 ||
                            board.tileSprites[col][row].animationId == 21 ||
                            board.tileSprites[col][row].animationId == 22 ||
                            board.tileSprites[col][row].animationId == 23 ||
                            board.tileSprites[col][row].animationId == 20 ||
                            board.tileSprites[col][row].animationId == 24) {
                        board.tileSprites[col][row].position.x +=
                                tileSize >> 1;
                        board.tileSprites[col][row].position.y +=
                                tileSize >> 1;
                    }
                    // The selected cell's sprites are drawn only on alternate 200 ms phases, so it
                    // blinks. The timer and visibility live in the board, so each board blinks on
                    // its own.
                    if (board.selectedX == col && board.selectedY == row) {
                        if (board.blinkVisible) {
                            board.tileSprites[col][row].paint(g);
                            board.overlaySprites[col][row].paint(g);
                        }
                        if (Util.currentTime - board.blinkTime >
                                200L) {
                            board.blinkTime = Util.currentTime;
                            board.blinkVisible = !board.blinkVisible;
                        }
                    } else {
                        board.tileSprites[col][row].paint(g);
                        board.overlaySprites[col][row].paint(g);
                    }
                }
                // While a match is blinking (matchTime set), frame 9 covers the cells flagged 0x10
                // on the passes where blinkOn is true.
                if (board.matchTime != -1L && (value & 0x10) != 0 &&
                        blinkOn) {
                    spriteSheet.frame = 9;
                    spriteSheet.paint(g);
                }
                // The cursor colour moves from cyan toward red and back by 15 each time it is
                // drawn. When a step leaves 0 to 255, the step flips and is undone: 255 + 15 = 270
                // turns the step to −15 and brings the phase back to 255.
                if (showCursor && board.cursorX == col &&
                        board.cursorY == row) {
                    g.setColor(highlightPhase, 255 - highlightPhase,
                            255 - highlightPhase);
                    highlightPhase += highlightStep;
                    if (highlightPhase > 255 ||
                            highlightPhase < 0) {
                        highlightStep = (short) -highlightStep;
                        highlightPhase += highlightStep;
                    }
                    // The cursor is two nested outlines, with a third on screens wider than 128
                    // pixels and a fourth on screens wider than 176.
                    g.drawRect(x, y, tileSize - 1, tileSize - 1);
                    g.drawRect(x + 1, y + 1, tileSize - 3, tileSize - 3);
                    if (Screen.bounds.width > 128)
                        g.drawRect(x + 2, y + 2, tileSize - 5, tileSize - 5);
                    if (Screen.bounds.width > 176)
                        g.drawRect(x + 3, y + 3, tileSize - 7, tileSize - 7);
                }
            }
        }
        // Beam sprites are copied from the sheet on first use. Their animation is reset only when
        // the beam direction differs from what they show, so a running beam isn't restarted every
        // frame.
        if (!board.beamActive)
            return;
        if (board.beamSprite1 == null || board.beamSprite2 == null) {
            board.beamSprite1 = spriteSheet.copy();
            board.beamSprite2 = spriteSheet.copy();
        }
        if (board.beamVertical) {
            if (board.beamSprite1.animationId != 16 ||
                    board.beamSprite2.animationId != 17) {
                board.beamSprite1.setAnimation(16);
                board.beamSprite1.restart();
                board.beamSprite2.setAnimation(17);
                board.beamSprite2.restart();
                board.beamSprite2.transform = 0;
            }
        } else if (board.beamSprite1.animationId != 15 ||
                board.beamSprite2.animationId != 15) {
            board.beamSprite1.setAnimation(15);
            board.beamSprite1.restart();
            board.beamSprite2.setAnimation(15);
            board.beamSprite2.restart();
            board.beamSprite2.transform = 2;
        }
        // Beam coordinates are board-relative pixels scaled by 256, so >> 8 gives pixels that are
        // then offset by the board's corner.
        board.beamSprite1.position.x =
                left + (board.beamX1 >> 8);
        board.beamSprite1.position.y =
                top + (board.beamY1 >> 8);
        board.beamSprite1.paint(g);
        board.beamSprite2.position.x =
                left + (board.beamX2 >> 8);
        board.beamSprite2.position.y =
                top + (board.beamY2 >> 8);
        board.beamSprite2.paint(g);
    }

    /**
     * Moves one board through its phases in order: explosion wait, beam travel, match blink, fall,
     * then refill. With fast set every wait shrinks to 1 ms, so the AI's board settles almost at
     * once.
     */
    private void updateAnimations(Board board, boolean fast) {
        // While an explosion is waiting, no other phase of this board moves. The wait ends after
        // 1000 ms (1 ms when fast), and the effects are reset.
        if (board.exploding) {
            if (Util.currentTime - board.explosionTime > (fast ? 1L
                    : 1000L)) {
                board.exploding = false;
                board.explosionTime = -1L;
                board.resetEffects();
            }
            return;
        }
        // Each pass moves the two beam heads 10 pixels further apart (2560 / 256) and empties the
        // non-empty cell under each head, scoring 3 × combo. With 20-pixel tiles, a beam from
        // column 3 (60 << 8 = 15360) is at 50 pixels, column 2, after one pass. Division truncates
        // toward zero, so a head less than a tile past the left or top edge still maps to 0; the
        // beam stops once neither head maps into the grid.
        if (board.beamActive) {
            int tileSize = spriteSheet.getFrame(6).width;
            if (board.beamVertical) {
                board.beamY1 -= 2560;
                board.beamY2 += 2560;
            } else {
                board.beamX1 -= 2560;
                board.beamX2 += 2560;
            }
            int onBoard = 0;
            int x1 = (board.beamX1 >> 8) / tileSize;
            int y1 = (board.beamY1 >> 8) / tileSize;
            if (x1 >= 0 && x1 < 8 && y1 >= 0 &&
                    y1 < 8) {
                onBoard++;
                if (board.tiles[x1][y1] != -1) {
                    board.tiles[x1][y1] = -1;
                    board.goals[x1][y1] = false;
                    board.frozen[x1][y1] = 0;
                    addScore(board, 3 * board.combo, y1,
                            x1);
                }
            }
            int x2 = (board.beamX2 >> 8) / tileSize;
            int y2 = (board.beamY2 >> 8) / tileSize;
            if (x2 >= 0 && x2 < 8 && y2 >= 0 &&
                    y2 < 8) {
                onBoard++;
                if (board.tiles[x2][y2] != -1) {
                    board.tiles[x2][y2] = -1;
                    board.goals[x2][y2] = false;
                    board.frozen[x2][y2] = 0;
                    addScore(board, 3 * board.combo, y2,
                            x2);
                }
            }
            if (onBoard == 0)
                board.beamActive = false;
            return;
        }
        // After 500 ms (1 ms when fast) the match blink ends and the fall begins. On every other
        // pass blinkOn flips, whether or not a match is showing.
        if (board.matchTime != -1L &&
                Util.currentTime - board.matchTime >
                        (fast ? 1L : 500L)) {
            board.matchTime = -1L;
            board.fallTime = Util.currentTime;
        } else {
            blinkOn = !blinkOn;
        }
        // When the fall ends, flagged cells are emptied and the first refill step runs at once.
        // refillTime is set only when that step changed something.
        if (board.fallTime != -1L &&
                Util.currentTime - board.fallTime >
                        (fast ? 1L : 500L)) {
            board.fallTime = -1L;
            removeMarkedTiles(board);
            if (refillColumns(board))
                board.refillTime = Util.currentTime;
        } else {
            // fallOffset grows as a fraction of the screen height over the 500 ms fall: 250 ms
            // into the fall on a 320-pixel screen it is 160. drawBoard applies it only while
            // fallTime is set.
            fallOffset =
                    (int) (Screen.bounds.height *
                            (Util.currentTime - board.fallTime) / (fast ? 1L
                            : 500L));
        }
        // Refill steps repeat every 150 ms (1 ms when fast) until a step finds nothing to fill.
        // Then tryCascade looks for new lines, which may start another blink at a higher combo.
        if (board.refillTime != -1L &&
                Util.currentTime - board.refillTime >
                        (fast ? 1L : 150L)) {
            if (refillColumns(board)) {
                board.refillTime = Util.currentTime;
                return;
            }
            board.refillTime = -1L;
            tryCascade(board);
        }
    }

    /**
     * Every 50 ms each popup's speed grows by one and the popup rises by that speed, so after
     * three steps it has risen 1 + 2 + 3 = 6 pixels. popupY is measured from the board top, and a
     * popup is dropped once it would pass more than a font height above the screen top.
     */
    private void updateScorePopups(Board board) {
        if (board.popupCount > 0 &&
                Util.currentTime - board.popupTime > 50L) {
            board.popupTime = Util.currentTime;
            int boardSize = spriteSheet.getFrame(6).width * 8;
            int top = Context.layout.topBarHeight +
                    (Screen.bounds.height - boardSize) >> 1;
            for (int k = 0; k < board.popupCount; k++) {
                int speed = ++board.popupSpeed[k];
                if (board.popupY[k] - speed >
                        -top - Context.layout.fontHeight) {
                    board.popupY[k] -= speed;
                } else {
                    // Removal copies the last popup into slot k and shrinks the count, so order
                    // isn't kept and no slot is left empty below popupCount.
                    board.popupCount--;
                    board.popupScores[k] = board.popupScores[board.popupCount];
                    board.popupX[k] = board.popupX[board.popupCount];
                    board.popupY[k] = board.popupY[board.popupCount];
                    board.popupSpeed[k] = board.popupSpeed[board.popupCount];
                }
            }

        }
    }

    /**
     * Draws the timer bar and time text, both scores, the turn markers and names, and then the
     * score popups. A player's score, marker and name go on the left when that player is the local
     * user, and on the right otherwise.
     */
    private void drawHud(Graphics g, Board board) {
        if (firstScoreLabel == null)
            firstScoreLabel =
                    new WrappedText(Integer.toString(board.firstScore));
        if (secondScoreLabel == null)
            secondScoreLabel =
                    new WrappedText(Integer.toString(board.secondScore));
        int markerWidth = spriteSheet.getFrame(11).width;
        int markerHeight = spriteSheet.getFrame(11).height;
        int barWidth = Screen.bounds.width / 3;
        // The bar is one pixel shorter than a text line minus one, and loses one more pixel at
        // widths of 176 and again at 240.
        int barHeight = 1 + firstScoreLabel.getLineHeight() - 2 - (Screen.bounds.width >= 176 ? 1 : 0) -
                (Screen.bounds.width >= 240 ? 1 : 0);
        int barX = Screen.bounds.width - barWidth >> 1;
        int barY = markerHeight - barHeight >> 1;
        g.setColor(0xfbdf6c);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(0);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.setColor(0xff815d);
        // The bar measures the remaining time against a fixed 60 s: 30000 ms left fills half of
        // it. A negative remainder, including the stopped clock (-1), is clamped to 0.
        long remaining = board.deadline - Util.currentTime;
        int percent = (int) ((remaining * 100L) / 60000L);
        if (percent < 0)
            percent = 0;
        else if (percent > 100)
            percent = 100;
        g.fillRect(barX + 1, barY + 1,
                ((barWidth - 2) * percent) / 100, barHeight - 2);
        spriteSheet.frame = 168;
        spriteSheet.position.x = barX - markerWidth - 1;
        spriteSheet.position.y = 1;
        spriteSheet.paint(g);
        // In the last 10 s the time text blinks. It is drawn while remaining / 500 is even, so it
        // shows for 500 ms and hides for the next 500 ms.
        if (remaining > 10000L || board.deadline == -1L ||
                (remaining / 500L) % 2L == 0L)
            board.getTimeText().draw(g,
                    Screen.bounds.width -
                            board.getTimeText().getLineWidth(0) >>
                            1, (markerHeight - firstScoreLabel.getLineHeight()) >> 1, 1);
        boolean firstOnLeft = Achievements.userIds[0] == session.firstPlayer;
        boolean secondOnLeft = Achievements.userIds[0] == session.secondPlayer;
        firstScoreLabel.draw(g, firstOnLeft ? markerWidth
                : Screen.bounds.width - markerWidth - firstScoreLabel.getLineWidth(0), (markerHeight -
                firstScoreLabel.getLineHeight()) >> 1, 1);
        secondScoreLabel.draw(g, secondOnLeft ? markerWidth
                : Screen.bounds.width - markerWidth - secondScoreLabel.getLineWidth(0), (markerHeight -
                firstScoreLabel.getLineHeight()) >> 1, 1);
        // The active player's marker uses frame 12 and the other marker frame 11.
        if (session.activePlayer == session.firstPlayer)
            spriteSheet.frame = 12;
        else
            spriteSheet.frame = 11;
        spriteSheet.position.x = firstOnLeft ? 0
                : Screen.bounds.width - markerWidth - 1;
        spriteSheet.position.y = 0;
        spriteSheet.paint(g);
        if (session.activePlayer == session.secondPlayer)
            spriteSheet.frame = 12;
        else
            spriteSheet.frame = 11;
        spriteSheet.position.x = secondOnLeft ? 0
                : Screen.bounds.width - markerWidth - 1;
        spriteSheet.position.y = 0;
        spriteSheet.paint(g);
        // Name labels are built once per game, after resetGame drops them. The local slot shows
        // playerName and the other slot opponentName.
        if (firstNameLabel == null)
            firstNameLabel = new WrappedText(
                    session.firstPlayer == Achievements.userIds[0] ? playerName : opponentName);
        firstNameLabel.draw(g, firstOnLeft ? 1 : Screen.bounds.width -
                firstNameLabel.getLineWidth(0) - 2, markerHeight, 1);
        if (secondNameLabel == null)
            secondNameLabel = new WrappedText(
                    session.secondPlayer == Achievements.userIds[0] ? playerName : opponentName);
        secondNameLabel.draw(g, secondOnLeft ? 1
                : Screen.bounds.width -
                secondNameLabel.getLineWidth(0) - 2, markerHeight, 1);
        // Popups are drawn at board-relative positions with a new label per popup each frame, the
        // newest first.
        if (board.popupCount > 0) {
            int boardSize = spriteSheet.getFrame(6).width * 8;
            int left = Screen.bounds.width - boardSize >> 1;
            int top = Context.layout.topBarHeight +
                    (Screen.bounds.height - boardSize) >> 1;
            int n = board.popupCount;
            while (--n >= 0) {
                WrappedText popupLabel =
                        new WrappedText("+" + board.popupScores[n]);
                popupLabel.draw(g, left + board.popupX[n],
                        top + board.popupY[n], 1);
            }
        }
    }

    /**
     * Fills every cell with a colour from 0 to column 0 of the level row minus one; specials never
     * come from here. A tile equal to the one two cells above or two cells to the left is drawn
     * again through pickTile, so outside replay no three equal tiles end up in a line.
     */
    private void fillBoard(Board board) {
        byte colors = (byte) (offline ? ENDLESS_LEVELS : CLASSIC_LEVELS)[board.level][0];
        for (int j = 0; j < 8; j++) {
            for (int k = 0; k < 8; k++) {
                // Math.abs of the remainder keeps the colour in range: −13 % 5 is −3, which
                // becomes 3.
                board.tiles[k][j] =
                        (byte) Math.abs(Util.random.nextInt() % colors);
                // In replay the tile comes from playback. When recording, the first draw is
                // written before any redraw, and pickTile writes its own draw, so both paths take
                // bytes in the same order.
                if (replaying)
                    board.tiles[k][j] =
                            (byte) playback.read();
                if (recordingMoves)
                    recording.write(board.tiles[k][j]);
                byte above = -1;
                if (j > 1) {
                    above = board.tiles[k][j - 2];
                    if (board.tiles[k][j] == board.tiles[k][j - 2])
                        board.tiles[k][j] =
                                pickTile(colors, above, (byte) -1);
                }
                if (k > 1) {
                    byte left = board.tiles[k - 2][j];
                    if (board.tiles[k][j] == board.tiles[k - 2][j])
                        board.tiles[k][j] =
                                pickTile(colors, above, left);
                }
            }
        }
    }

    /**
     * playback.read() returns -1 once the stream is used up, and this check rejects it.
     */
    private static boolean isOnBoard(int x, int y) {
        return x >= 0 && x < 8 && y >= 0 && y < 8;
    }

    /**
     * Draws until the colour differs from both avoided values. Draws are never negative, so
     * passing -1 excludes nothing. In replay the result is replaced by the next playback byte
     * after the draws.
     */
    private static byte pickTile(byte colors, byte avoid,
                                 byte avoidToo) {
        byte tile;
        do
            tile = (byte) Math.abs(Util.random
                    .nextInt() % colors);
        while (tile == avoid || tile == avoidToo);
        if (replaying)
            tile = (byte) playback.read();
        if (recordingMoves)
            recording.write(tile);
        return tile;
    }

    /**
     * Does nothing when either cell is frozen. A test swap followed by its undo then leaves the
     * board as it was, and the test sees the unswapped tiles.
     */
    private static void swapTiles(Board board, int x1, int y1, int x2,
                                  int y2) {
        if (board.frozen[x1][y1] > 0 || board.frozen[x2][y2] > 0)
            return;
        byte tile = board.tiles[x1][y1];
        board.tiles[x1][y1] = board.tiles[x2][y2];
        board.tiles[x2][y2] = tile;
    }

    /**
     * Triggers the effect of the tile at column i, row j; types 0 to 7 do nothing. The effects
     * mark cells with 0x20 or 0x10 for later clearing, and most score 3 × combo per affected cell
     * through addScore with the row first.
     */
    private void activateTile(Board board, int i, int j) {
        int tileSize = spriteSheet.getFrame(6).width;
        byte type;
        // Type 8 marks itself and its up to eight neighbours with 0x20, skipping cells off the
        // grid, then restarts animation 9 on every 0x20 cell. drawBoard empties them once this
        // cell's animation ends.
        if ((type = (byte) (board.tiles[i][j] & 0xf)) == 8) {
            if (!shownTips[2]) {
                shownTips[2] = true;
                showTip(38);
            }
            board.tiles[i][j] |= 0x20;
            addScore(board, 3 * board.combo, j, i);
            if (j > 0) {
                board.tiles[i][j - 1] |= 0x20;
                addScore(board, 3 * board.combo, j - 1, i);
                if (i > 0) {
                    board.tiles[i - 1][j - 1] |= 0x20;
                    addScore(board, 3 * board.combo, j - 1, i - 1);
                }
                if (i < 7) {
                    board.tiles[i + 1][j - 1] |= 0x20;
                    addScore(board, 3 * board.combo, j - 1, i + 1);
                }
            }
            if (j < 7) {
                board.tiles[i][j + 1] |= 0x20;
                addScore(board, 3 * board.combo, j + 1, i);
                if (i > 0) {
                    board.tiles[i - 1][j + 1] |= 0x20;
                    addScore(board, 3 * board.combo, j + 1, i - 1);
                }
                if (i < 7) {
                    board.tiles[i + 1][j + 1] |= 0x20;
                    addScore(board, 3 * board.combo, j + 1, i + 1);
                }
            }
            if (i > 0) {
                board.tiles[i - 1][j] |= 0x20;
                addScore(board, 3 * board.combo, j, i - 1);
            }
            if (i < 7) {
                board.tiles[i + 1][j] |= 0x20;
                addScore(board, 3 * board.combo, j, i + 1);
            }
            for (int l = 0; l < 8; l++) {
                for (int m = 0; m < 8; m++)
                    if ((board.tiles[l][m] & 0x20) != 0) {
                        board.tileSprites[l][m].setAnimation(9);
                        board.tileSprites[l][m].restart();
                    }

            }

        } else if (type == 9) {
            if (!shownTips[5]) {
                shownTips[5] = true;
                showTip(39);
            }
            board.tiles[i][j] |= 0x10;
            addScore(board, 3 * board.combo, j, i);
            for (int n = 0; n < 3; n++) {
                int x =
                        Math.abs(Util.random.nextInt() % 8);
                int y =
                        Math.abs(Util.random.nextInt() % 8);
                if (replaying) {
                    int px = playback.read();
                    int py = playback.read();
                    if (isOnBoard(px, py)) {
                        x = px;
                        y = py;
                    }
                }
                if (recordingMoves) {
                    recording.write(x);
                    recording.write(y);
                }
                board.frozen[x][y] = 5;
                addScore(board, 3 * board.combo, y, x);
            }

        } else if (type == 10) {
            if (!shownTips[3]) {
                shownTips[3] = true;
                showTip(40);
            }
            board.tiles[i][j] |= 0x10;
            addScore(board, 3 * board.combo, j, i);
            int x =
                    Math.abs(Util.random.nextInt() % 8);
            int y =
                    Math.abs(Util.random.nextInt() % 8);
            if (recordingMoves) {
                recording.write(x);
                recording.write(y);
            }
            if (replaying) {
                int px = playback.read();
                int py = playback.read();
                if (isOnBoard(px, py)) {
                    x = px;
                    y = py;
                }
            }
            for (int l = 0; l < 8; l++) {
                for (int m = 0; m < 8; m++)
                    if ((board.tiles[l][m] & 0xf) ==
                            (board.tiles[x][y] & 0xf)) {
                        board.tileSprites[l][m].setAnimation(13);
                        board.tileSprites[l][m].restart();
                        board.tiles[l][m] |= 0x10;
                        addScore(board, 3 * board.combo, m, l);
                    }

            }

        } else if (type == 11) {
            if (!shownTips[6]) {
                shownTips[6] = true;
                showTip(41);
            }
            board.explosionTime = Util.currentTime;
            board.tiles[i][j] |= 0x20;
            addScore(board, 3 * board.combo, j, i);
            board.tileSprites[i][j].setAnimation(24);
            if (j > 0) {
                board.tiles[i][j - 1] |= 0x20;
                addScore(board, 3 * board.combo, j - 1, i);
                board.tileSprites[i][j - 1].setAnimation(19);
                if (i > 0) {
                    board.tiles[i - 1][j - 1] |= 0x20;
                    addScore(board, 3 * board.combo, j - 1, i - 1);
                    board.tileSprites[i - 1][j - 1].setAnimation(22);
                    board.tileSprites[i - 1][j - 1].transform = 2;
                }
                if (i < 7) {
                    board.tiles[i + 1][j - 1] |= 0x20;
                    addScore(board, 3 * board.combo, j - 1, i + 1);
                    board.tileSprites[i + 1][j - 1].setAnimation(22);
                }
            }
            if (j < 7) {
                board.tiles[i][j + 1] |= 0x20;
                addScore(board, 3 * board.combo, j + 1, i);
                board.tileSprites[i][j + 1].setAnimation(20);
                if (i > 0) {
                    board.tiles[i - 1][j + 1] |= 0x20;
                    addScore(board, 3 * board.combo, j + 1, i - 1);
                    board.tileSprites[i - 1][j + 1].setAnimation(23);
                    board.tileSprites[i - 1][j + 1].transform = 2;
                }
                if (i < 7) {
                    board.tiles[i + 1][j + 1] |= 0x20;
                    addScore(board, 3 * board.combo, j + 1, i + 1);
                    board.tileSprites[i + 1][j + 1].setAnimation(23);
                }
            }
            if (i > 0) {
                board.tiles[i - 1][j] |= 0x20;
                addScore(board, 3 * board.combo, j, i - 1);
                board.tileSprites[i - 1][j].setAnimation(21);
                board.tileSprites[i - 1][j].transform = 2;
            }
            if (i < 7) {
                board.tiles[i + 1][j] |= 0x20;
                addScore(board, 3 * board.combo, j, i + 1);
                board.tileSprites[i + 1][j].setAnimation(21);
            }
            board.exploding = true;
        } else if (type == 12) {
            if (!shownTips[4]) {
                shownTips[4] = true;
                showTip(42);
            }
            byte direction =
                    (byte) ((Util.random.nextInt() >>> 1) %
                            2);
            if (replaying)
                direction = (byte) playback.read();
            if (recordingMoves)
                recording.write(direction);
            board.beamVertical = direction == 0;
            board.beamX1 = (i * tileSize) << 8;
            board.beamY1 = (j * tileSize) << 8;
            board.beamX2 = board.beamX1;
            board.beamY2 = board.beamY1;
            board.beamActive = true;
        }
    }

    /**
     * Drops the cells above each gap by one row and puts a new tile in row 0. It returns true when
     * anything changed, so updateAnimations calls it again every refill step until the columns are
     * full.
     */
    private static boolean refillColumns(Board board) {
        boolean refilled = false;
        int[][] levels = offline ? ENDLESS_LEVELS : CLASSIC_LEVELS;
        byte colors = (byte) levels[board.level][0];
        for (int i = 8; --i >= 0;) {
            for (int j = 7; --j >= 0;)
                if (board.tiles[i][j + 1] == -1) {
                    // Rows 0 to j move down one step together with their freeze counts, filling
                    // the gap at j + 1 and leaving row 0 for the new tile.
                    for (int k = j + 1; --k >= 0;) {
                        board.tiles[i][k + 1] = board.tiles[i][k];
                        board.frozen[i][k + 1] = board.frozen[i][k];
                    }

                    byte tile =
                            (byte) Math.abs(Util.random.nextInt() %
                                    colors);
                    // All five chance draws are always made. A non-zero column n gives a 1-in-n
                    // chance, and the first hit in type order 8 to 12 wins; row 0 of
                    // ENDLESS_LEVELS gives type 8 a 1-in-30 chance.
                    boolean bomb = levels[board.level][2] != 0 &&
                            (Util.random.nextInt() >>> 1) %
                                    levels[board.level][2] == 0;
                    boolean freezer = levels[board.level][3] != 0 &&
                            (Util.random.nextInt() >>> 1) %
                                    levels[board.level][3] == 0;
                    boolean colorBomb = levels[board.level][4] != 0 &&
                            (Util.random.nextInt() >>> 1) %
                                    levels[board.level][4] == 0;
                    boolean blast = levels[board.level][5] != 0 &&
                            (Util.random.nextInt() >>> 1) %
                                    levels[board.level][5] == 0;
                    boolean beam = levels[board.level][6] != 0 &&
                            (Util.random.nextInt() >>> 1) %
                                    levels[board.level][6] == 0;
                    if (bomb)
                        tile = 8;
                    else if (freezer)
                        tile = 9;
                    else if (colorBomb)
                        tile = 10;
                    else if (blast)
                        tile = 11;
                    else if (beam)
                        tile = 12;
                    if (replaying)
                        tile = (byte) playback.read();
                    if (recordingMoves)
                        recording.write(tile);
                    board.tiles[i][0] = tile;
                    board.frozen[i][0] = 0;
                    refilled = true;
                } else if (board.tiles[i][0] == -1) {
                    byte tile =
                            (byte) Math.abs(Util.random.nextInt() %
                                    colors);
                    boolean bomb = levels[board.level][2] != 0 &&
                            (Util.random.nextInt() >>> 1) %
                                    levels[board.level][2] == 0;
                    boolean freezer = levels[board.level][3] != 0 &&
                            (Util.random.nextInt() >>> 1) %
                                    levels[board.level][3] == 0;
                    boolean colorBomb = levels[board.level][4] != 0 &&
                            (Util.random.nextInt() >>> 1) %
                                    levels[board.level][4] == 0;
                    boolean blast = levels[board.level][5] != 0 &&
                            (Util.random.nextInt() >>> 1) %
                                    levels[board.level][5] == 0;
                    boolean beam = levels[board.level][6] != 0 &&
                            (Util.random.nextInt() >>> 1) %
                                    levels[board.level][6] == 0;
                    if (bomb)
                        tile = 8;
                    else if (freezer)
                        tile = 9;
                    else if (colorBomb)
                        tile = 10;
                    else if (blast)
                        tile = 11;
                    else if (beam)
                        tile = 12;
                    if (recordingMoves)
                        recording.write(tile);
                    if (replaying)
                        tile = (byte) playback.read();
                    board.tiles[i][0] = tile;
                    board.frozen[i][0] = 0;
                    refilled = true;
                }

        }
        return refilled;
    }

    /**
     * Marks and scores every line on board, starts the match blink and raises the combo. The lines
     * are scored before the increment, so after a move (combo 1) a three-tile line scores 9 and a
     * line formed by the next cascade scores 18.
     */
    private boolean tryCascade(Board board) {
        if (checkMatches(board, true)) {
            board.matchTime = Util.currentTime;
            board.combo++;
            fallOffset = 0;
            if (currentState == STATE_PLAYER_TURN || currentState == STATE_PLAYER_CASCADE ||
                    currentState == STATE_REPLAY)
                Sound.play(Constants.SOUND_MATCH, 1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when a line of three or more on the current tiles covers a goal cell. clearMarkedLines
     * leaves no 0x10 flags behind, so collectMoves can call this on a trial swap without affecting
     * later matching.
     */
    private boolean hitsGoal(Board board) {
        boolean hit = false;
        if (clearMarkedLines(board, false))
            hit = true;
        if (clearMarkedLines(board, true))
            hit = true;
        return hit;
    }

    /**
     * With mark false this only asks whether any line exists and skips cells already flagged 0x10.
     * With mark true both directions are fully scanned, so lines that cross are both marked and
     * scored.
     */
    private boolean checkMatches(Board board, boolean mark) {
        boolean found = false;
        if (scanLines(board, false, mark))
            found = true;
        if (scanLines(board, true, mark))
            found = true;
        return found;
    }

    /**
     * Walks each row, or each column when vertical is set, counting runs of equal type. Without
     * mark it returns at the first run of three or more; with mark it flags each such run's cells
     * with 0x10 and scores them.
     */
    private boolean scanLines(Board board, boolean vertical, boolean mark) {
        boolean found = false;
        for (int line = 0; line < 8; line++) {
            int run = 1;
            byte start = -1;
            byte previous = -1;
            // Position 8 reads as an empty cell, which closes a run that reaches the far edge.
            for (int pos = 0; pos <= 8; pos++) {
                byte tile =
                        pos != 8 ? (vertical ? board.tiles[line][pos]
                                : board.tiles[pos][line]) : -1;
                if (!mark && (tile & 0x10) != 0)
                    tile = -1;
                if (tile != -1)
                    tile &= 0xf;
                // A run of a special type (8 to 12) scores 10 per cell instead of the run length.
                // At combo 2, a run of four plain tiles scores 4 × 2 = 8 per cell, 32 in total.
                boolean special = previous >= 8 && previous <= 12;
                if (previous != tile) {
                    if (run >= 3 && start != -1) {
                        if (!mark) {
                            return true;
                        }
                        found = true;
                        for (int p = start; p < pos; p++) {
                            if (vertical) {
                                board.tiles[line][p] |= 0x10;
                                addScore(board, (special ? 10
                                        : run) * board.combo, p, line);
                            } else {
                                board.tiles[p][line] |= 0x10;
                                addScore(board, (special ? 10
                                        : run) * board.combo, line, p);
                            }
                        }

                    }
                    run = 1;
                    start = (byte) pos;
                    previous = tile;
                } else if (tile != -1)
                    run++;
            }

        }
        return found;
    }

    /**
     * Finds runs of three or more among unflagged cells in every row, or every column, and counts
     * how many goal cells they cover. It flags those runs only while counting.
     */
    private static boolean clearMarkedLines(Board board, boolean vertical) {
        int goalsHit = 0;
        for (int i = 0; i < 8; i++) {
            int run = 1;
            byte start = -1;
            byte previous = -1;
            for (int k = 0; k < 8; k++) {
                byte tile = vertical ? board.tiles[i][k]
                        : board.tiles[k][i];
                if ((tile & 0x10) != 0)
                    tile = -1;
                if (tile != -1)
                    tile &= 0xf;
                if (previous != tile) {
                    if (run >= 3 && start != -1) {
                        for (int l = start; l < k; l++)
                            if (vertical) {
                                board.tiles[i][l] |= 0x10;
                                goalsHit += board.goals[i][l] ? 1 : 0;
                            } else {
                                board.tiles[l][i] |= 0x10;
                                goalsHit += board.goals[l][i] ? 1 : 0;
                            }

                    }
                    run = 1;
                    start = (byte) k;
                    previous = tile;
                } else if (tile != -1)
                    run++;
            }

            // The inner loop has no sentinel position, so a run touching the far edge is handled
            // here.
            if (run >= 3 && start != -1) {
                for (int l = start; l < 8; l++)
                    if (vertical) {
                        board.tiles[i][l] |= 0x10;
                        goalsHit += board.goals[i][l] ? 1 : 0;
                    } else {
                        board.tiles[l][i] |= 0x10;
                        goalsHit += board.goals[l][i] ? 1 : 0;
                    }

            }
        }
        // Clears 0x10 from every cell, including flags set before this call. The result is whether
        // at least one goal was covered.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++)
                if ((board.tiles[x][y] & 0x10) != 0)
                    board.tiles[x][y] =
                            (byte) (board.tiles[x][y] -
                                    (board.tiles[x][y] & 0x10));

        }

        if (goalsHit > 0)
            return true;
        else
            return false;
    }

    /**
     * Empties each cell flagged 0x10 or 0x20 and drops its goal and freeze; the fall and refill
     * phases then fill the gaps.
     */
    private static void removeMarkedTiles(Board board) {
        for (int i = 8; --i >= 0;) {
            for (int j = 8; --j >= 0;)
                if ((board.tiles[j][i] & 0x10) != 0 ||
                        (board.tiles[j][i] & 0x20) != 0) {
                    board.tiles[j][i] = -1;
                    board.goals[j][i] = false;
                    board.frozen[j][i] = 0;
                }
        }
    }

    /**
     * row and col are where the popup appears. In the local player's turn states the
     * local side's score grows and may raise bestScore. In every other state the points go to
     * whichever side is not the local user. The labels are dropped so drawHud rebuilds them. Past
     * 100 live popups the points still count, but no popup is shown.
     */
    private void addScore(Board board, int points, int row, int col) {
        if (currentState != STATE_PLAYER_TURN && currentState != STATE_PLAYER_CASCADE) {
            if (session.firstPlayer != Achievements.userIds[0])
                board.firstScore += points;
            else if (session.secondPlayer != Achievements.userIds[0])
                board.secondScore += points;
        } else if (session.firstPlayer == Achievements.userIds[0]) {
            board.firstScore += points;
            if (bestScore < board.firstScore)
                bestScore =
                        board.firstScore;
        } else if (session.secondPlayer == Achievements.userIds[0]) {
            board.secondScore += points;
            if (bestScore < board.secondScore)
                bestScore =
                        board.secondScore;
        }
        firstScoreLabel = null;
        secondScoreLabel = null;
        if (board.popupCount < board.popupScores.length) {
            int tileSize = spriteSheet.getFrame(6).width;
            board.popupScores[board.popupCount] = points;
            // Popup positions are board-relative pixels: row 2 with 20-pixel tiles starts the
            // popup 40 pixels below the board top.
            board.popupY[board.popupCount] = row * tileSize;
            board.popupX[board.popupCount] = col * tileSize;
            board.popupSpeed[board.popupCount] = 0;
            board.popupCount++;
        }
    }

    /**
     * Reads in the same order writeState writes: board, secondBoard, then the state id. A change
     * to one method needs the same change in the other.
     */
    protected final void readState(DataInputStream datainputstream)
            throws IOException {
        board.load(datainputstream);
        secondBoard.load(datainputstream);
        super.setState(datainputstream.readInt());
    }

    protected final void writeState(DataOutputStream dataoutputstream)
            throws IOException {
        board.save(dataoutputstream);
        secondBoard.save(dataoutputstream);
        dataoutputstream.writeInt(currentState);
    }

    /**
     * Clears the hint, then accepts the grid only if at least one swap makes a line and both a
     * horizontal and a vertical two-tile pair can be completed. Each check runs only when the
     * previous one passed, and isTileAt leaves the hint on the last matching cell it found.
     */
    private boolean stabilizeBoard(Board board) {
        board.hintY = -1;
        board.hintX = -1;
        collectMoves(board, false);
        boolean playable;
        if (playable = moveList.size > 0)
            playable = hasCascadeMatch(board, false);
        if (playable)
            playable &= hasCascadeMatch(board, true);
        return playable;
    }

    /**
     * Looks for two equal adjacent tiles in a line that one swap could extend to three. With a
     * pair at positions 2 and 3 of a row, it checks position 0 and position 5 of that row, and
     * positions 1 and 4 on the rows above and below.
     */
    private boolean hasCascadeMatch(Board board, boolean vertical) {
        for (int j = 0; j < 8; j++) {
            int run = 1;
            byte start = -1;
            byte previous = -1;
            for (int pos = 0; pos < 8; pos++) {
                byte tile = vertical ? board.tiles[j][pos]
                        : board.tiles[pos][j];
                if (tile != -1)
                    tile &= 0xf;
                if (previous != tile) {
                    // A pair closes when the type changes. start != -1 skips the moment before the
                    // first cell is read, and empty cells never build a run because they don't
                    // increment it.
                    if (run == 2 && start != -1)
                        if (vertical) {
                            if (isTileAt(board, start - 2, j, previous) ||
                                    isTileAt(board, start - 1, j - 1, previous) ||
                                    isTileAt(board, start - 1, j + 1, previous) ||
                                    isTileAt(board, (start + run) + 1, j, previous) ||
                                    isTileAt(board, start + run, j - 1, previous) ||
                                    isTileAt(board, start + run, j + 1, previous))
                                return true;
                        } else if (isTileAt(board, j, start - 2, previous) ||
                                isTileAt(board, j - 1, start - 1, previous) ||
                                isTileAt(board, j + 1, start - 1, previous) ||
                                isTileAt(board, j, (start + run) + 1, previous) ||
                                isTileAt(board, j - 1, start + run, previous) ||
                                isTileAt(board, j + 1, start + run, previous))
                            return true;
                    run = 1;
                    start = (byte) pos;
                    previous = tile;
                } else if (tile != -1)
                    run++;
            }

            // The inner loop has no sentinel, so a pair ending at the last position is checked
            // here.
            if (run == 2 && start != -1)
                if (vertical) {
                    if (isTileAt(board, start - 2, j, previous) ||
                            isTileAt(board, start - 1, j - 1, previous) ||
                            isTileAt(board, start - 1, j + 1, previous) ||
                            isTileAt(board, (start + run) + 1, j, previous) ||
                            isTileAt(board, start + run, j - 1, previous) ||
                            isTileAt(board, start + run, j + 1, previous))
                        return true;
                } else if (isTileAt(board, j, start - 2, previous) ||
                        isTileAt(board, j - 1, start - 1, previous) ||
                        isTileAt(board, j + 1, start - 1, previous) ||
                        isTileAt(board, j, (start + run) + 1, previous) ||
                        isTileAt(board, j - 1, start + run, previous) ||
                        isTileAt(board, j + 1, start + run, previous))
                    return true;
        }

        return false;
    }

    /**
     * The row comes first, the reverse of the tiles[column][row] indexing. Cells off the
     * board never match. A match overwrites the hint with its cell.
     */
    private static boolean isTileAt(Board board,
                                    int row,
                                    int col,
                                    byte tile) {
        if (col < 0 || row < 0 || col >= 8 || row >= 8)
            return false;
        if (board.tiles[col][row] == tile) {
            board.hintX = col;
            board.hintY = row;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a turn. Offline, activePlayer becomes the local slot on the player's turn and the
     * other slot otherwise. The player's turn records into a fresh stream, and so does the
     * computer's turn after copying board into secondBoard; online, the opponent's turn waits for
     * their message.
     */
    public final void prepareTurn() {
        if (!shownTips[0]) {
            shownTips[0] = true;
            showTip(37);
        }
        replaying = false;
        recordingMoves = false;
        if (offline) {
            if (playerTurn) {
                if (Achievements.userIds[0] ==
                        session.firstPlayer)
                    session.activePlayer = session.firstPlayer;
                else if (Achievements.userIds[0] == session.secondPlayer)
                    session.activePlayer = session.secondPlayer;
            } else if (Achievements.userIds[0] ==
                    session.firstPlayer)
                session.activePlayer = session.secondPlayer;
            else if (Achievements.userIds[0] == session.secondPlayer)
                session.activePlayer = session.firstPlayer;
        }
        if (playerTurn) {
            recording = new ByteArrayOutputStream();
            replaying = false;
            recordingMoves = true;
            if (offline) {
                switchState(STATE_PLAYER_TURN_START);
                return;
            }
            switchState(STATE_PLAYER_TURN_START);
            return;
        }
        if (offline) {
            recording = new ByteArrayOutputStream();
            replaying = false;
            recordingMoves = true;
            board.copyTo(secondBoard);
            switchState(STATE_AI_TURN);
            return;
        }
        switchState(STATE_WAIT_OPPONENT);
    }

    /**
     * Called each frame of the local turn. It updates the tile sprites, ends the game when the
     * board is finished, runs the turn clock and advances animations, and it reads pointer and key
     * input only when every phase has ended.
     */
    public final void updatePlayerTurn(long elapsed) {
        for (int i = 8; --i >= 0;) {
            for (int j = 8; --j >= 0;)
                board.tileSprites[j][i].update(elapsed);

        }

        // Online, the game is closed in Storage and the final state is sent before game over is
        // shown. Offline, the game goes straight to game over.
        if (board.finished) {
            if (!offline) {
                Storage.finishGame(session.gameId, Achievements.userIds[0]);
                nextState = STATE_GAME_OVER;
                switchState(STATE_SENDING);
                InputState.resetInput();
            } else {
                InputState.resetInput();
                switchState(STATE_GAME_OVER);
            }
            running = false;
            return;
        }
        // The clock starts on the first frame of the turn: 60 s at level 0 and 2 s less per level,
        // so 50 s at level 5.
        if (board.deadline == -1L)
            board.setDeadline(Util.currentTime + 1000L *
                    (60 - 2 * board.level));
        // A timeout writes a lone 0 tag, which updateReplayPlayback reads and skips, then passes
        // the turn without a move.
        if (Util.currentTime > board.deadline) {
            recording.write(0);
            if (!offline)
                Storage.endTurn(session.gameId, Achievements.userIds[0]);
            board.setDeadline(-1L);
            playerTurn = !playerTurn;
            switchState(STATE_TURN_OVER);
            return;
        }
        if (board.tickTime == 0L)
            board.tickTime = Util.currentTime;
        if (Util.currentTime - board.tickTime > 1000L)
            board.tickTime = Util.currentTime;
        updateAnimations(board, false);
        updateScorePopups(board);
        // Input waits until blink, fall, refill, explosion, beam and every popup have finished, so
        // a move never starts on a board in motion.
        if (board.matchTime != -1L || board.fallTime != -1L ||
                board.refillTime != -1L || board.exploding || board.beamActive ||
                board.popupCount != 0)
            return;
        if (menuOpen || dialogVisible)
            return;
        if (Screen.hasPointer) {
            int x = 0;
            int y = 0;
            boolean onBoard = false;
            if (InputState.pointerState != 0) {
                int tileSize = spriteSheet.getFrame(6).width;
                int boardSize = 8 * tileSize;
                int left = Screen.bounds.width - boardSize >> 1;
                int top = Context.layout.topBarHeight +
                        (Screen.bounds.height - boardSize) >> 1;
                // Division truncates toward zero, so a point less than a tile left of or above the
                // board would give index 0. With left 80 and 20-pixel tiles, pointerX 75 gives −5
                // / 20 = 0, and the strict pointerX > left check rejects it.
                x = (InputState.pointerX - left) / tileSize;
                y = (InputState.pointerY - top) / tileSize;
                onBoard = x >= 0 && x < 8 && y >= 0 && y < 8 &&
                        InputState.pointerX > left &&
                        InputState.pointerY > top;
            }
            // Pointer states 1 and 3 move the cursor to the touched cell. State 2 consumes the
            // pointer, releases keys and, over the board, marks KEY_NUM5 as pressed.
            if (InputState.pointerState == 1 ||
                    InputState.pointerState == 3) {
                if (onBoard) {
                    board.cursorX = x;
                    board.cursorY = y;
                }
            } else if (InputState.pointerState == 2) {
                InputState.pointerState = 0;
                InputState.releaseKeys();
                if (onBoard)
                    InputState.setKey(Canvas.KEY_NUM5, true);
            }
        }
        // Each arrow press is consumed and moves the cursor one cell, clamped to the grid. Only
        // one key is handled per frame.
        if (InputState.leftPressed) {
            InputState.leftPressed = false;
            if (board.cursorX - 1 >= 0) {
                board.cursorX--;
                return;
            }
        } else if (InputState.rightPressed) {
            InputState.rightPressed = false;
            if (board.cursorX + 1 < 8) {
                board.cursorX++;
                return;
            }
        } else if (InputState.upPressed) {
            InputState.upPressed = false;
            if (board.cursorY - 1 >= 0) {
                board.cursorY--;
                return;
            }
        } else if (InputState.downPressed) {
            InputState.downPressed = false;
            if (board.cursorY + 1 < 8) {
                board.cursorY++;
                return;
            }
        } else if (InputState.firePressed) {
            InputState.releaseKeys();
            // Pressing fire on the selected cell clears the selection.
            if (board.selectedX == board.cursorX &&
                    board.selectedY == board.cursorY) {
                board.selectedY = -1;
                board.selectedX = -1;
                return;
            }
            // With a selection, a distance of at most 1 means an orthogonal neighbour, since
            // distance 0 was handled above. A diagonal or distant press moves the selection to the
            // cursor instead.
            if (Math.abs(board.selectedX - board.cursorX) +
                    Math.abs(board.selectedY - board.cursorY) <= 1 &&
                    (board.selectedX != -1 || board.selectedY != -1)) {
                swapTiles(board, board.cursorX, board.cursorY, board.selectedX, board.selectedY);
                if (checkMatches(board, false)) {
                    // The move is recorded as tag 1 followed by the cursor and selection
                    // coordinates, which is the layout updateReplayPlayback reads back.
                    recording.write(1);
                    recording.write(board.cursorX);
                    recording.write(board.cursorY);
                    recording.write(board.selectedX);
                    recording.write(board.selectedY);
                    // Both swapped cells are activated in case either one is special. tryCascade
                    // then marks and scores the new lines and starts the blink that updateCascade
                    // follows.
                    activateTile(board, board.cursorX, board.cursorY);
                    activateTile(board, board.selectedX, board.selectedY);
                    Application.vibrate(200);
                    board.combo = 1;
                    board.selectedY = -1;
                    board.selectedX = -1;
                    tryCascade(board);
                    switchState(STATE_PLAYER_CASCADE);
                    return;
                }
                // A swap that makes no line is undone, so the move doesn't count.
                swapTiles(board, board.cursorX, board.cursorY, board.selectedX, board.selectedY);
                return;
            } else {
                board.selectedX = board.cursorX;
                board.selectedY = board.cursorY;
                return;
            }
        }
    }

    /**
     * Follows the local move's cascade until no phase or popup is active. It then settles the
     * board, reports the end of turn when online, stops the clock and passes the turn.
     */
    public final void updateCascade(long elapsed) {
        for (int i = 8; --i >= 0;) {
            for (int j = 8; --j >= 0;) {
                board.tileSprites[j][i].update(elapsed);
                board.overlaySprites[j][i].update(elapsed);
            }

        }

        if (board.tickTime == 0L)
            board.tickTime = Util.currentTime;
        if (Util.currentTime - board.tickTime > 1000L)
            board.tickTime = Util.currentTime;
        updateAnimations(board, false);
        updateScorePopups(board);
        if (board.matchTime != -1L || board.fallTime != -1L ||
                board.refillTime != -1L || board.exploding || board.beamActive ||
                board.popupCount != 0)
            return;
        settleBoard(board);
        if (!offline)
            Storage.endTurn(session.gameId, Achievements.userIds[0]);
        board.setDeadline(-1L);
        playerTurn = !playerTurn;
        switchState(STATE_TURN_OVER);
    }

    /**
     * Plays one computer move on secondBoard. Nothing happens while aiMoveTime lies in the future;
     * it is set to now on first use and cleared again by updateAiCascade. Once secondBoard is idle
     * and settled, a move is taken from the restricted list, or from all moves when that list is
     * empty, then recorded and applied like a player move.
     */
    public final void updateAiTurn() {
        if (secondBoard.tickTime == 0L)
            secondBoard.tickTime = Util.currentTime;
        if (Util.currentTime - secondBoard.tickTime > 1000L)
            board.tickTime = Util.currentTime;
        if (aiMoveTime == -1L)
            aiMoveTime = Util.currentTime;
        if (Util.currentTime - aiMoveTime < 0L)
            return;
        updateAnimations(secondBoard, true);
        updateScorePopups(secondBoard);
        if (secondBoard.matchTime != -1L || secondBoard.fallTime != -1L ||
                secondBoard.refillTime != -1L || secondBoard.exploding ||
                secondBoard.beamActive || secondBoard.popupCount != 0)
            return;
        settleBoard(secondBoard);
        collectMoves(secondBoard, true);
        boolean hasMoves = moveList.size > 0;
        if (!hasMoves)
            collectMoves(secondBoard, false);
        // (nextInt >>> 1) is never negative, so the remainder is an index from 0 to size − 1.
        int i = (Util.random.nextInt() >>> 1) %
                moveList.size;
        int move[] = (int[]) moveList.values()[i];
        swapTiles(secondBoard, move[0], move[1], move[2], move[3]);
        recording.write(1);
        recording.write(move[0]);
        recording.write(move[1]);
        recording.write(move[2]);
        recording.write(move[3]);
        activateTile(secondBoard, move[0], move[1]);
        activateTile(secondBoard, move[2], move[3]);
        secondBoard.combo = 1;
        secondBoard.selectedY = -1;
        secondBoard.selectedX = -1;
        tryCascade(secondBoard);
        switchState(STATE_AI_CASCADE);
    }

    /**
     * When secondBoard's cascade has finished and the board is settled, the turn's recording
     * becomes the playback stream. The replay state then runs the whole turn again on board at
     * normal speed.
     */
    public final void updateAiCascade() {
        if (secondBoard.tickTime == 0L)
            secondBoard.tickTime = Util.currentTime;
        if (Util.currentTime - secondBoard.tickTime > 1000L)
            board.tickTime = Util.currentTime;
        updateAnimations(secondBoard, true);
        updateScorePopups(secondBoard);
        if (secondBoard.matchTime != -1L || secondBoard.fallTime != -1L ||
                secondBoard.refillTime != -1L || secondBoard.exploding ||
                secondBoard.beamActive || secondBoard.popupCount != 0)
            return;
        settleBoard(secondBoard);
        try {
            recording.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        playback =
                new ByteArrayInputStream(recording
                        .toByteArray());
        replaying = true;
        recordingMoves = false;
        switchState(STATE_REPLAY);
        aiMoveTime = -1L;
    }

    /**
     * Replays a recorded turn on board one move at a time, waiting for each cascade to finish.
     * Tile and goal draws made during the replay read from the same stream in between the move
     * tags.
     */
    public final void updateReplayPlayback(long elapsed) {
        for (int i = 8; --i >= 0;) {
            for (int k = 8; --k >= 0;) {
                board.tileSprites[k][i].update(elapsed);
                board.overlaySprites[k][i].update(elapsed);
            }

        }

        if (board.tickTime == 0L)
            board.tickTime = Util.currentTime;
        if (Util.currentTime - board.tickTime > 1000L)
            board.tickTime = Util.currentTime;
        updateAnimations(board, false);
        updateScorePopups(board);
        if (board.matchTime != -1L || board.fallTime != -1L ||
                board.refillTime != -1L || board.exploding || board.beamActive ||
                board.popupCount != 0)
            return;
        // settleBoard runs before the next move byte is read. updateAiTurn also settles before it
        // records a move, so any fillBoard bytes consumed here line up with the recording.
        settleBoard(board);
        // A used-up stream ends the replay and passes the turn.
        if (playback.available() == 0) {
            if (offline) {
                playerTurn = !playerTurn;
                switchState(STATE_REPLAY_DONE);
            } else {
                playerTurn = !playerTurn;
                switchState(STATE_REPLAY_DONE);
            }
            return;
        }
        // A tag other than 1, such as the timeout's 0, is consumed with no effect. A move with
        // off-grid coordinates, including -1 at the end of the stream, is dropped.
        if (playback.read() == 1) {
            int x1 = playback.read();
            int y1 = playback.read();
            int x2 = playback.read();
            int y2 = playback.read();
            if (!isOnBoard(x1, y1) || !isOnBoard(x2, y2))
                return;
            swapTiles(board, x1, y1, x2, y2);
            activateTile(board, x1, y1);
            activateTile(board, x2, y2);
            Application.vibrate(200);
            board.combo = 1;
            board.selectedY = -1;
            board.selectedX = -1;
            tryCascade(board);
        }
    }

    /**
     * When the game has finished online, it updates the counters, reports the outcome through
     * Storage, unlocks achievements and saves the profile. When it has finished offline, it stores
     * the outcome in session.result. Before the end, incoming online messages go to handleMessage.
     */
    public final void handleInput() {
        if (gameFinished) {
            if (!offline) {
                // gamesPlayed grows once per online win, loss, draw or opponent quit, so this
                // unlocks after 100 such games.
                if (!Achievements.isUnlocked(0) && gamesPlayed >= 100) {
                    Achievements.setUnlocked(0, true);
                    showAchievement(ACHIEVEMENT_HUNDRED_GAMES);
                }
                // Result 2 only counts a lost connection: nothing is reported and no win, loss or
                // game is counted.
                if (session.result == 2) {
                    InputState.resetInput();
                    InputState.releaseKeys();
                    connectionsLost++;
                    return;
                }
                // Result 3 counts as a win whatever the scores are. Here the profile is saved
                // before the score achievement check.
                if (session.result == 3) {
                    streak++;
                    wins++;
                    gamesPlayed++;
                    Storage.reportWin(session.gameId, Achievements.userIds[0]);
                    if (!Achievements.isUnlocked(1) && streak >= 10) {
                        Achievements.setUnlocked(1, true);
                        showAchievement(ACHIEVEMENT_WIN_STREAK);
                    }
                    Context.profile.save();
                    if (!Achievements.isUnlocked(2))
                        if (session.firstPlayer == Achievements.userIds[0]) {
                            if (board.firstScore >= 1000) {
                                Achievements.setUnlocked(2, true);
                                showAchievement(ACHIEVEMENT_SCORE);
                                return;
                            }
                        } else if (board.secondScore >= 1000) {
                            Achievements.setUnlocked(2, true);
                            showAchievement(ACHIEVEMENT_SCORE);
                        }
                    return;
                }
                // Otherwise the outcome is decided by comparing the two scores from the local
                // player's slot, and draws leave the streak as it is.
                if (session.firstPlayer == Achievements.userIds[0]) {
                    if (board.firstScore > board.secondScore) {
                        wins++;
                        gamesPlayed++;
                        streak++;
                        if (!Achievements.isUnlocked(1) && streak >= 10) {
                            Achievements.setUnlocked(1, true);
                            showAchievement(ACHIEVEMENT_WIN_STREAK);
                        }
                        Storage.reportWin(session.gameId, Achievements.userIds[0]);
                    } else if (board.firstScore < board.secondScore) {
                        losses++;
                        gamesPlayed++;
                        streak = 0;
                        Storage.reportLoss(session.gameId, Achievements.userIds[0]);
                    } else {
                        Storage.reportDraw(session.gameId, Achievements.userIds[0]);
                        draws++;
                        gamesPlayed++;
                    }
                    // The score achievement needs the local side to reach 1000 points, whatever
                    // the outcome.
                    if (!Achievements.isUnlocked(2) && board.firstScore >= 1000) {
                        Achievements.setUnlocked(2, true);
                        showAchievement(ACHIEVEMENT_SCORE);
                    }
                } else if (session.secondPlayer == Achievements.userIds[0]) {
                    if (board.firstScore > board.secondScore) {
                        losses++;
                        gamesPlayed++;
                        streak = 0;
                        Storage.reportLoss(session.gameId, Achievements.userIds[0]);
                    } else if (board.firstScore < board.secondScore) {
                        wins++;
                        gamesPlayed++;
                        streak++;
                        if (!Achievements.isUnlocked(1) && streak >= 10) {
                            Achievements.setUnlocked(1, true);
                            showAchievement(ACHIEVEMENT_WIN_STREAK);
                        }
                        Storage.reportWin(session.gameId, Achievements.userIds[0]);
                    } else {
                        Storage.reportDraw(session.gameId, Achievements.userIds[0]);
                        draws++;
                        gamesPlayed++;
                    }
                    if (!Achievements.isUnlocked(2) && board.secondScore >= 1000) {
                        Achievements.setUnlocked(2, true);
                        showAchievement(ACHIEVEMENT_SCORE);
                    }
                }
                Context.profile.save();
            } else if (session.firstPlayer == Achievements.userIds[0]) {
                if (board.firstScore > board.secondScore)
                    session.result =
                            4;
                else if (board.firstScore < board.secondScore)
                    session.result =
                            5;
                else
                    session.result =
                            6;
            } else if (session.secondPlayer == Achievements.userIds[0]) {
                if (board.firstScore > board.secondScore)
                    session.result =
                            4;
                else if (board.firstScore < board.secondScore)
                    session.result =
                            5;
                else
                    session.result =
                            6;
            }
        } else {
            byte message[];
            if (!offline &&
                    (message = Storage.receive()) != null)
                handleMessage(message);
        }
    }

    /**
     * Integer division happens before the multiply: bestScore 2000 and 3 wins give (10000 + 10000)
     * / 100 × 3 = 600, plus 30 for one draw and 20 for two losses, 650 in total.
     */
    public static int computeScore() {
        return (10000 + 5 * bestScore) / 100 * wins + 30 * draws + 10 * losses;
    }

    static {
        streak = 0;
        gamesPlayed = 0;
        connectionsLost = 0;
        shownTips = new boolean[8];
        // Every tile type from 0 to 12 has an entry. drawBoard looks up a type by its key and
        // reads the animation from the same index in values.
        TILE_SET =
                (new ValueTable((byte) 1, (byte) 1, 15)).put(0, 0)
                        .put(1, 1).put(2, 2).put(3, 3).put(4, 4).put(5, 5).put(6, 6)
                        .put(7, 7).put(8, 8).put(9, 10).put(10, 12).put(11, 18)
                        .put(12, 14);
        // One row per level. The columns are: colour count, goal count, the 1-in-n odds for
        // special types 8 to 12 (0 means never), and the secondScore threshold collectMoves uses
        // when restrict is set.
        ENDLESS_LEVELS =
                (new int[][] {
                        {
                                6, 5, 30, 50, 50, 40, 40, Integer.MAX_VALUE
                        }, {
                        5, 16, 40, 30, 0, 0, 0, 500
                }, {
                        5, 17, 40, 20, 0, 0, 0, 700
                }, {
                        5, 18, 30, 0, 50, 0, 0, 1000
                }, {
                        5, 19, 0, 50, 40, 0, 0, 2000
                }, {
                        5, 19, 0, 30, 30, 0, 0, 3000
                }, {
                        5, 20, 30, 50, 40, 0, 0, 4000
                }, {
                        5, 22, 30, 0, 30, 0, 0, 5000
                }, {
                        5, 23, 30, 40, 40, 0, 0, 6000
                }, {
                        6, 23, 30, 50, 50, 40, 0, 7000
                }, {
                        6, 23, 40, 60, 40, 40, 0, 8000
                }, {
                        6, 25, 50, 50, 40, 0, 0, 9000
                }, {
                        6, 25, 30, 40, 0, 0, 30, 10000
                }, {
                        6, 25, 50, 50, 0, 40, 40, 11000
                }, {
                        6, 25, 50, 50, 50, 50, 50, 12000
                }
                });
        // Online levels. Row 0 has ten goals and all five special types; every later row has five
        // colours, no goals, no specials and a 1000000 threshold.
        CLASSIC_LEVELS =
                (new int[][] {
                        {
                                6, 10, 40, 40, 50, 50, 60, Integer.MAX_VALUE
                        }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }, {
                        5, 0, 0, 0, 0, 0, 0, 1000000
                }
                });
    }
}
