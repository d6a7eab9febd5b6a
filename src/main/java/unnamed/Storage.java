package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The client of the game server over HTTP. Requests go out in order and the server is polled on
 * a thread of its own until close(); receive() hands over the next message without blocking. A
 * failed request becomes a "connection lost" message.
 */
public final class Storage implements Runnable {

 private static final Vector outbox     = new Vector();
 private static final Vector inbox      = new Vector();
 private static int          userId     = 0;
 private static Storage      connection = null;

 private boolean             open       = true;
 private boolean             closing    = false;

 private Storage() {
  super();
 }

 /**
  * The server address: the system property game.server, else this machine.
  */
 private static String server() {
  final String address = System.getProperty("game.server");
  return address != null ? address : "http://localhost:8642";
 }

 /**
  * One request; body null makes it a GET. Returns the answer, or null when there is none (204).
  */
 static byte[] request(final String path, final byte[] body) throws IOException {
  final HttpConnection http = (HttpConnection)Connector.open(server() + path);
  try {
   if(body != null) {
    http.setRequestMethod(HttpConnection.POST);
    final OutputStream out = http.openOutputStream();
    out.write(body);
    out.close();
   }
   final int code = http.getResponseCode();
   if(code == HttpConnection.HTTP_NO_CONTENT) {
    return null;
   }
   if(code != HttpConnection.HTTP_OK) {
    throw new IOException("HTTP " + code + " for " + path);
   }
   final InputStream in               = http.openInputStream();
   final ByteArrayOutputStream answer = new ByteArrayOutputStream();
   int b;
   while((b = in.read()) != -1) {
    answer.write(b);
   }
   in.close();
   return answer.toByteArray();
  } finally {
   http.close();
  }
 }

 /**
  * Asks the server for a game and starts polling for its messages.
  */
 public static void open(final int user) {
  synchronized(outbox) {
   if(connection != null) {
    connection.open = false;
   }
   outbox.removeAllElements();
   inbox.removeAllElements();
   userId     = user;
   connection = new Storage();
   post("/play?user=" + user, null);
  }
  new Thread(connection).start();
 }

 /**
  * The game is over: what is queued still goes out, then polling stops.
  */
 public static void close() {
  synchronized(outbox) {
   if(connection != null) {
    connection.closing = true;
   }
  }
 }

 private static void post(final String path, final byte[] body) {
  synchronized(outbox) {
   outbox.addElement(new Object[] {path, body});
  }
 }

 private static void send(final int gameId, final int user, final int type, final byte[] data) {
  post("/send?game=" + gameId + "&user=" + user + "&type=" + type, data);
 }

 public static void sendData(final int gameId, final int user, final byte[] data) {
  send(gameId, user, GameBase.MESSAGE_DATA, data);
 }

 public static void endTurn(final int gameId, final int user) {
  send(gameId, user, GameBase.MESSAGE_TURN_ENDED, new byte[0]);
 }

 public static void finishGame(final int gameId, final int user) {
  send(gameId, user, GameBase.MESSAGE_FINISHED, new byte[0]);
 }

 public static void leave(final int gameId, final int user) {
  send(gameId, user, GameBase.MESSAGE_LEFT, new byte[0]);
 }

 private static void report(final int gameId, final int user, final String result) {
  post("/report?game=" + gameId + "&user=" + user + "&result=" + result, null);
 }

 public static void reportWin(final int gameId, final int user) {
  report(gameId, user, "win");
 }

 public static void reportLoss(final int gameId, final int user) {
  report(gameId, user, "loss");
 }

 public static void reportDraw(final int gameId, final int user) {
  report(gameId, user, "draw");
 }

 /**
  * The next message of the server, or null.
  */
 public static byte[] receive() {
  synchronized(outbox) {
   if(inbox.isEmpty()) {
    return null;
   }
   final byte[] message = (byte[])inbox.elementAt(0);
   inbox.removeElementAt(0);
   return message;
  }
 }

 public final void run() {
  try {
   while(open) {
    Object[] next = null;
    synchronized(outbox) {
     if(!outbox.isEmpty()) {
      next = (Object[])outbox.elementAt(0);
      outbox.removeElementAt(0);
     }
    }
    if(next != null) {
     request((String)next[0], (byte[])next[1]);
     continue;
    }
    if(closing) {
     return;
    }
    final byte[] message = request("/poll?user=" + userId, null);
    if(message == null) {
     Thread.sleep(200L);
    } else {
     synchronized(outbox) {
      if(open) {
       inbox.addElement(message);
      }
     }
    }
   }
  } catch(Exception e) {
   synchronized(outbox) {
    if(open) {
     inbox.addElement(new byte[] {GameBase.MESSAGE_LOST});
    }
   }
  }
 }
}
