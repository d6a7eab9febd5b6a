/*
 * Tests online play against a real GameServer behind the JDK HttpServer on a free local port, with
 * the test itself acting as the second player through call. Every path is recorded after the
 * server handles it, so count shows how many plays, polls and sends the phone has made. Phone
 * frames run by hand, each followed by a short real sleep so Storage's polling thread can run;
 * await polls as the opponent while advancing the phone. The phone, the server and the signed-in
 * user carry over from test to test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.softdp.Phone;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import server.GameServer;

public class OnlineGameTest {

 private static GameServer       server = null;              // kept across a restart
 private static final Vector     paths  = new Vector();      // requests it has answered
 private static HttpServer       http   = null;
 private static int              port   = 0;

 private static void serve() throws IOException {
  http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
  http.createContext("/", (final HttpExchange ex) -> {
   final String path = ex.getRequestURI().toString();
   server.handle(ex);
   // Added only after handle returns, so a path seen by count has already been acted on by the
   // server.
   paths.addElement(path);
  });
  http.start();
 }

 @BeforeClass
 public static void up() throws Exception {
  // A free port is found by binding port 0 and closing the socket again; serve binds it later, and
  // again after each restart.
  try(ServerSocket free = new ServerSocket(0)) {
   port = free.getLocalPort();
  }
  // A temporary users file is named through game.users before any GameServer is built, and the
  // restart test builds its second server from the same property.
  final File users = File.createTempFile("users", ".txt");
  users.deleteOnExit();
  System.setProperty("game.users", users.getPath());
  server = new GameServer();
  serve();
  // Storage.server reads this property on every request, so the phone talks to this server.
  System.setProperty("game.server", "http://127.0.0.1:" + port);
  Phone.start();
 }

 // The other side: one request; null when there is nothing (204)
 private static byte[] call(final String path, final byte[] body) throws IOException {
  final HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path)
                               .openConnection();
  if(body != null) {
   c.setDoOutput(true);
   c.setRequestMethod("POST");
   c.getOutputStream().write(body);
  }
  // 204 means no message, as in Storage.request.
  if(c.getResponseCode() == 204) {
   return null;
  }
  final InputStream in = c.getInputStream();
  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  for(int b; (b = in.read()) != -1;) {
   out.write(b);
  }
  return out.toByteArray();
 }

 private static String text(final String path) throws IOException {
  return new String(call(path, null), "UTF-8");
 }

 private static PuzzleGame game() {
  return (PuzzleGame)GameState.current;
 }

 // One frame; an open tip is closed as a user would
 private static void frame() throws InterruptedException {
  if(game().dialogVisible) {
   // 53 is the key these tests use both to close tips and to pick cells.
   InputState.setKey(53, true);
  }
  Phone.frames(1, 40L);
  // The phone's clock is simulated; this real pause is what gives Storage's thread time to send
  // and poll.
  Thread.sleep(10L);
 }

 private static void key(final int code) throws InterruptedException {
  InputState.setKey(code, true);
  frame();
 }

 private static void until(final int state) throws InterruptedException {
  for(int i = 0; i < 500 && game().currentState != state; i++) {
   frame();
  }
  assertEquals(state, game().currentState);
 }

 // Runs frames until user gets a message that starts with these bytes; others are skipped
 private static DataInputStream await(final int user, final int... start) throws Exception {
  for(int i = 0; i < 500; i++) {
   // Messages that do not match are consumed by this poll and lost.
   final byte[] m = call("/poll?user=" + user, null);
   boolean match = m != null && m.length >= start.length;
   for(int j = 0; match && j < start.length; j++) {
    match = m[j] == start[j];
   }
   if(match) {
    // The stream starts just past the matched prefix, so callers read what follows it.
    return new DataInputStream(new ByteArrayInputStream(m, start.length, m.length));
   }
   frame();
  }
  throw new AssertionError("no message " + Arrays.toString(start));
 }

 private static int count(final String prefix) {
  int n = 0;
  for(int i = 0; i < paths.size(); i++) {
   n += ((String)paths.elementAt(i)).startsWith(prefix) ? 1 : 0;
  }
  return n;
 }

 // "Online game" against a new opponent: {opponent, game id}
 private static int[] play() throws Exception {
  final int plays = count("/play");
  // Event 3 starts an online game; the loop waits until the phone's /play has reached the server
  // before the opponent asks.
  Phone.app.handleEvent(null, 3);
  for(int i = 0; i < 200 && count("/play") == plays; i++) {
   Thread.sleep(10L); // the phone asks first, so it plays first
  }
  // The first line of the /signin answer is the new user's id.
  final int opponent = Integer.parseInt(text("/signin").split("\n")[0]);
  text("/play?user=" + opponent);
  final DataInputStream started = await(opponent, GameBase.MESSAGE_STARTED);
  // The started message carries the game id, then the id of the player who begins, expected to be
  // the phone.
  final int id = started.readInt();
  assertEquals(Achievements.userIds[0], started.readInt());
  return new int[] {opponent, id};
 }

 private static void send(final int[] g, final int type, final byte[] data) throws IOException {
  call("/send?game=" + g[1] + "&user=" + g[0] + "&type=" + type, data);
 }

 @Test
 public void newUserSignsInPairsAndSendsTheBoard() throws Exception {
  // With no user id, play has to sign the phone in first.
  Achievements.userIds[0] = 0; // not signed in
  final int[] g = play();
  final int me = Achievements.userIds[0];
  assertNotEquals(0, me);
  final RecordStore profile = RecordStore.openRecordStore("profile", false);
  // The profile record is expected to begin with the new user id as an int.
  assertEquals(me, new DataInputStream(new ByteArrayInputStream(profile.getRecord(1))).readInt());
  profile.closeRecordStore();
  await(g[0], GameBase.MESSAGE_DATA, 0, 0, 0, 1); // the board
  assertEquals(g[1], game().session.gameId);
  assertEquals("Player" + g[0], game().opponentName);
  until(GameBase.STATE_PLAYER_TURN);
  assertEquals(me, game().session.activePlayer);
 }

 @Test
 public void opponentMovesAreReplayedThenItIsThePhonesTurn() throws Exception {
  final int[] g = play();
  until(GameBase.STATE_PLAYER_TURN);
  frame();
  // A single 61 s frame lets the turn time run out.
  Phone.frames(1, 61000L); // the phone's turn times out: a single 0
  await(g[0], GameBase.MESSAGE_DATA, 0, 0, 0, 2, 0, 0, 0, 1, 0);
  until(GameBase.STATE_WAIT_OPPONENT);
  send(g, GameBase.MESSAGE_DATA, new byte[] {0, 0, 0, 2, 0, 0, 0, 1, 0});
  boolean replayed = false;
  for(int i = 0; i < 500 && game().currentState != GameBase.STATE_PLAYER_TURN_START; i++) {
   frame();
   replayed |= game().currentState == GameBase.STATE_REPLAY;
  }
  assertTrue(replayed);
  assertEquals(GameBase.STATE_PLAYER_TURN_START, game().currentState);
  assertEquals(Achievements.userIds[0], game().session.activePlayer);
 }

 @Test
 public void phoneSwapIsSentAsMoves() throws Exception {
  final int[] g = play();
  until(GameBase.STATE_PLAYER_TURN);
  // The key presses below assume the cursor starts at column 0, row 0.
  final int[] m = (int[])game().moveList.values()[0]; // a swap that makes a match
  for(int i = 0; i < m[0]; i++) {
   key(-4);
  }
  for(int i = 0; i < m[1]; i++) {
   key(-2);
  }
  key(53);
  // The second cell lies one step in the -4 direction when its column is greater, else one step in
  // the -2 direction.
  key(m[2] > m[0] ? -4 : -2);
  key(53);
  assertEquals(GameBase.STATE_PLAYER_CASCADE, game().currentState);
  final DataInputStream moves = await(g[0], GameBase.MESSAGE_DATA, 0, 0, 0, 2);
  final byte[] swap = new byte[5];
  assertTrue(moves.readInt() >= 5);
  moves.readFully(swap);
  // The expected swap is 1 followed by the second cell's column and row, then the first cell's.
  assertArrayEquals(new byte[] {1, (byte)m[2], (byte)m[3], (byte)m[0], (byte)m[1]}, swap);
 }

 @Test
 public void opponentLeavingIsAWin() throws Exception {
  final int[] g = play();
  final String stats = "/stats?user=" + Achievements.userIds[0];
  // The first number of /stats, read now so the reported win can be compared later.
  final int reported = Integer.parseInt(text(stats).split(" ")[0]);
  final int wins = GameBase.wins;
  send(g, GameBase.MESSAGE_LEFT, new byte[0]);
  until(GameBase.STATE_GAME_OVER);
  frame();
  assertEquals(3, game().session.result);
  assertEquals(wins + 1, GameBase.wins);
  // The report goes out on Storage's thread, so the stats are polled for up to about two seconds.
  for(int i = 0; i < 100 && text(stats).startsWith(reported + " "); i++) {
   Thread.sleep(20L);
  }
  assertTrue(text(stats).startsWith((reported + 1) + " "));
  assertStopsPolling();
 }

 // The phone's polls have stopped
 private static void assertStopsPolling() throws InterruptedException {
  final int polls = count("/poll?user=" + Achievements.userIds[0]);
  // 600 ms is three times Storage's 200 ms pause after an empty poll, long enough for any further
  // poll to show up.
  Thread.sleep(600L);
  assertEquals(polls, count("/poll?user=" + Achievements.userIds[0]));
 }

 @Test
 public void signedInPhonePlaysAfterTheServerRestarts() throws Exception {
  play();
  http.stop(0);
  // The phone keeps its user id across the restart; the opponent signs in anew and must get a
  // different id.
  server = new GameServer(); // its users come back from the file
  serve();
  final int[] g = play();
  assertNotEquals(Achievements.userIds[0], g[0]);
  until(GameBase.STATE_PLAYER_TURN);
 }

 @Test
 public void playerWhoLeftWhileWaitingIsNotPaired() throws Exception {
  if(Achievements.userIds[0] == 0) {
   play(); // signed in
  }
  Phone.app.handleEvent(null, 3);
  until(GameBase.STATE_CONNECTING);
  for(int i = 0; i < 2; i++) { // right soft key: the menu, then "Leave"
   InputState.setKey(-7, true);
   for(int j = 0; j < 50 && InputState.softRight; j++) {
    frame();
   }
  }
  Phone.frames(1, 40L);
  assertNull(GameState.current);
  // Leaving while connecting is expected to send with game -1; the wait lasts until that request
  // reaches the server.
  for(int i = 0; i < 200 && count("/send?game=-1") == 0; i++) {
   Thread.sleep(10L);
  }
  assertStopsPolling();
  final int b = Integer.parseInt(text("/signin").split("\n")[0]);
  final int c = Integer.parseInt(text("/signin").split("\n")[0]);
  // With the phone gone, two fresh users must be paired with each other, as the started message's
  // two player ids show.
  text("/play?user=" + b);
  text("/play?user=" + c);
  final DataInputStream started = await(b, GameBase.MESSAGE_STARTED);
  started.readInt();
  assertEquals(b, started.readInt());
  assertEquals(c, started.readInt());
 }

 @Test
 public void stoppedServerLosesTheConnection() throws Exception {
  play();
  // With the server down, a failed request in Storage becomes a lost connection, which is expected
  // to end the game with result 2.
  http.stop(0);
  try {
   until(GameBase.STATE_GAME_OVER);
   assertEquals(2, game().session.result);
  } finally {
   // The server is brought back on the same port for the tests that follow.
   serve();
  }
 }
}
