package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Requests the WAP page of the link on its own thread, then sends event 6 to the listener, also
 * when the request fails.
 */
public final class WapRequest implements Runnable {

 private Listener listener = null;

 public WapRequest(final Listener listener) {
  super();
  this.listener = listener;
 }

 // The link as WapSmsScreen reads it: a non-empty JAD property, else sms.ini.
 private static String link() {
  final String link = Context.midlet.getAppProperty("WAP-Link");
  if(link != null && !link.equals("")) {
   return link;
  }
  return IniFile.load("sms.ini", ':').get("WAP-Link");
 }

 public final void run() {
  HttpConnection connection = null;
  try {
   connection = (HttpConnection)Connector.open(link());
   final InputStream in = connection.openInputStream();
   while(in.read() != -1) {
    // The page is only fetched, not shown.
   }
   in.close();
  } catch(Exception e) {
   e.printStackTrace();
  } finally {
   try {
    if(connection != null) {
     connection.close();
    }
   } catch(Exception e) {
    // Already closed.
   }
   listener.handleEvent(this, 6);
  }
 }
}
