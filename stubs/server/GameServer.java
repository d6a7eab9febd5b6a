// Stand-in for the game server: pairs players and relays their messages over HTTP. Its users
// (ids, names, results) are kept in the file that the system property game.users names.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class GameServer implements HttpHandler {

 public static final int     DEFAULT_PORT = 8642;
 public static final byte    MSG_STARTED  = 1;
 public static final byte    MSG_LEFT     = 5;

 private static final String TEXT         = "text/plain; charset=UTF-8";
 private static final String WML          = "text/vnd.wap.wml";
 private static final String BYTES        = "application/octet-stream";
 private static final String WAP_PAGE     = "<?xml version=\"1.0\"?>\n"
  + "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\""
  + " \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n"
  + "<wml><card id=\"main\" title=\"Puzzle\"><p>Get the game.<br/>"
  + "<a href=\"/wap\">Download</a></p></card></wml>\n";

 private final Map<Integer, String>             names    = new HashMap<>();
 private final Map<Integer, ArrayDeque<byte[]>> queues   = new HashMap<>();
 private final Map<Integer, int[]>              games    = new HashMap<>(); // {first, second}
 private final Map<Integer, int[]>              results  = new HashMap<>(); // {wins, losses, draws}
 private final LinkedList<Integer>              waiting  = new LinkedList<>();
 private int                                    nextUser = 1;
 private int                                    nextGame = 1;
 private final File                             users    = new File(System.getProperty(
  "game.users", System.getProperty("user.home") + "/.gameserver-users.txt"));

 // Reads the kept users: a line each, id, name, wins, losses and draws split by tabs
 public GameServer() {
  try {
   for(final String line : users.exists() ? Files.readAllLines(users.toPath())
                                          : new LinkedList<String>()) {
    final String[] f = line.split("\t");
    final int id = Integer.parseInt(f[0]);
    addUser(id, f[1], new int[] {Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                                 Integer.parseInt(f[4])});
    nextUser = Math.max(nextUser, id + 1);
   }
  } catch(IOException e) {
   throw new IllegalStateException("users file " + users + ": " + e);
  }
 }

 private void saveUsers() throws IOException {
  final StringBuilder out = new StringBuilder();
  for(final Map.Entry<Integer, String> u : names.entrySet()) {
   final int[] c = results.get(u.getKey());
   out.append(u.getKey() + "\t" + u.getValue() + "\t" + c[0] + "\t" + c[1] + "\t" + c[2] + "\n");
  }
  Files.write(users.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
 }

 private void addUser(final int id, final String name, final int[] counts) {
  names.put(id, name);
  queues.put(id, new ArrayDeque<byte[]>());
  results.put(id, counts);
 }

 // One answer: status, content type, body
 private static final class Reply {
  final int    status;
  final String type;
  final byte[] body;
  Reply(final int status, final String type, final byte[] body) {
   this.status = status;
   this.type = type;
   this.body = body;
  }
 }

 public static HttpServer start(final int port) throws IOException {
  final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
  http.createContext("/", new GameServer());
  http.start();
  return http;
 }

 public static void main(final String[] args) throws IOException {
  final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
  start(port);
  System.out.println("GameServer on http://127.0.0.1:" + port + "/");
 }

 public void handle(final HttpExchange ex) throws IOException {
  final String method = ex.getRequestMethod();
  final String path = ex.getRequestURI().getPath();
  final String query = ex.getRequestURI().getRawQuery();
  System.out.println(method + " " + path + (query == null ? "" : "?" + query));
  final byte[] body = readAll(ex.getRequestBody());
  Reply r;
  try {
   r = answer(path, parse(query), body);
  } catch(IllegalArgumentException e) { // bad or missing parameter
   r = text(400, "bad request");
  }
  if(r.type != null) {
   ex.getResponseHeaders().set("Content-Type", r.type);
  }
  // 204 must not carry a body
  ex.sendResponseHeaders(r.status, r.status == 204 ? -1 : r.body.length);
  final OutputStream out = ex.getResponseBody();
  if(r.status != 204) {
   out.write(r.body);
  }
  out.close();
 }

 private synchronized Reply answer(final String path, final Map<String, String> q, final byte[] body) throws IOException {
  if("/signin".equals(path)) {
   final int id = nextUser++;
   addUser(id, "Player" + id, new int[3]);
   saveUsers();
   return text(200, id + "\n" + names.get(id));
  }
  if("/wap".equals(path)) {
   return new Reply(200, WML, WAP_PAGE.getBytes(StandardCharsets.UTF_8));
  }
  if(!"/play".equals(path) && !"/send".equals(path) && !"/poll".equals(path)
    && !"/report".equals(path) && !"/stats".equals(path)) {
   return text(404, "not found");
  }
  final int user = num(q, "user");
  if(!names.containsKey(user)) {
   return text(404, "unknown user");
  }
  if("/play".equals(path)) {
   if(!waiting.contains(user)) {
    waiting.add(user);
   }
   pair();
   return text(200, "ok");
  }
  if("/poll".equals(path)) {
   final byte[] msg = queues.get(user).poll();
   return msg == null ? new Reply(204, null, new byte[0]) : new Reply(200, BYTES, msg);
  }
  if("/stats".equals(path)) {
   final int[] c = results.get(user);
   return text(200, c[0] + " " + c[1] + " " + c[2]);
  }
  // /send and /report need a game that the user plays in
  final int[] game = games.get(num(q, "game"));
  if(game == null && "/send".equals(path) && num(q, "type") == MSG_LEFT) {
   return leaveWaiting(user);
  }
  if(game == null || (game[0] != user && game[1] != user)) {
   return text(404, "unknown game");
  }
  if("/send".equals(path)) {
   final int type = num(q, "type");
   final byte[] msg = new byte[body.length + 1];
   msg[0] = (byte)type;
   System.arraycopy(body, 0, msg, 1, body.length);
   queues.get(game[0] == user ? game[1] : game[0]).add(msg);
   return text(200, "ok");
  }
  // /report
  final int slot = "win".equals(q.get("result")) ? 0 : "loss".equals(q.get("result")) ? 1
    : "draw".equals(q.get("result")) ? 2 : -1;
  if(slot < 0) {
   throw new IllegalArgumentException("result");
  }
  results.get(user)[slot]++;
  saveUsers();
  return text(200, "ok");
 }

 // Leaving before the game is known: out of the waiting list, else out of the newest game
 private Reply leaveWaiting(final int user) {
  if(!waiting.remove((Integer)user)) {
   for(int id = nextGame - 1; id > 0; id--) {
    final int[] game = games.get(id);
    if(game[0] == user || game[1] == user) {
     queues.get(game[0] == user ? game[1] : game[0]).add(new byte[] {MSG_LEFT});
     break;
    }
   }
  }
  return text(200, "ok");
 }

 // Makes games while two users wait; the first waiting plays first
 private void pair() throws IOException {
  while(waiting.size() >= 2) {
   final int first = waiting.removeFirst();
   final int second = waiting.removeFirst();
   final int id = nextGame++;
   games.put(id, new int[] {first, second});
   final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   final DataOutputStream out = new DataOutputStream(bytes);
   out.writeByte(MSG_STARTED);
   out.writeInt(id);
   out.writeInt(first);
   out.writeInt(second);
   out.writeUTF(names.get(first));
   out.writeUTF(names.get(second));
   out.flush();
   queues.get(first).add(bytes.toByteArray());
   queues.get(second).add(bytes.toByteArray());
  }
 }

 private static Reply text(final int status, final String s) {
  return new Reply(status, TEXT, s.getBytes(StandardCharsets.UTF_8));
 }

 // Integer parameter; missing or bad throws IllegalArgumentException
 private static int num(final Map<String, String> q, final String key) {
  final String v = q.get(key);
  if(v == null) {
   throw new IllegalArgumentException(key);
  }
  return Integer.parseInt(v.trim()); // NumberFormatException is an IllegalArgumentException
 }

 private static Map<String, String> parse(final String query) throws IOException {
  final Map<String, String> q = new HashMap<>();
  if(query == null) {
   return q;
  }
  for(final String pair : query.split("&")) {
   final int eq = pair.indexOf('=');
   final String k = eq < 0 ? pair : pair.substring(0, eq);
   final String v = eq < 0 ? "" : pair.substring(eq + 1);
   q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
  }
  return q;
 }

 private static byte[] readAll(final InputStream in) throws IOException {
  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  final byte[] buf = new byte[4096];
  int n;
  while((n = in.read(buf)) > 0) {
   out.write(buf, 0, n);
  }
  in.close();
  return out.toByteArray();
 }
}
