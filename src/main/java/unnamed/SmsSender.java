package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message through the Wireless Messaging API.
 */
public final class SmsSender {

 private SmsSender() {
  super();
 }

 public static void send(final String number, final String text) {
  MessageConnection connection = null;
  try {
   connection = (MessageConnection)Connector.open("sms://" + number);
   final TextMessage sms = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
   sms.setPayloadText(text);
   connection.send(sms);
  } catch(Exception e) {
   e.printStackTrace();
  } finally {
   // A failure to close is ignored.
   try {
    if(connection != null) {
     connection.close();
    }
   } catch(IOException e) {
    // Already closed.
   }
  }
 }
}
