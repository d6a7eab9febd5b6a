// Stand-in for MicroEmulator's do-nothing sms:// connection (microemu-jsr-120): prints sent texts.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

 private static final String PREFIX       = "sms://";
 private static final int    SEGMENT_SIZE = 160;

 private String              address      = null;

 // A plain text message
 static final class Text implements TextMessage {
  private String address   = null;
  private String text      = null;
  private Date   timestamp = null;

  Text(final String address) {
   this.address = address;
  }

  public String getAddress() {
   return address;
  }

  public void setAddress(final String address) {
   this.address = address;
  }

  public Date getTimestamp() {
   return timestamp;
  }

  public String getPayloadText() {
   return text;
  }

  public void setPayloadText(final String text) {
   this.text = text;
  }
 }

 public javax.microedition.io.Connection open(final String name) throws IOException {
  // Keep what follows sms://
  address = name != null && name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
  return this;
 }

 public Message newMessage(final String type) {
  return newMessage(type, address);
 }

 public Message newMessage(final String type, final String address) {
  if(!TEXT_MESSAGE.equals(type)) {
   throw new IllegalArgumentException("only text messages: " + type);
  }
  return new Text(address);
 }

 /**
  * Counts a flat 160 characters a segment, while SMS under JSR-120 puts 153 characters in each
  * part of a long 7-bit text and 70 in a single UCS-2 one.
  */
 public int numberOfSegments(final Message msg) {
  if(!(msg instanceof TextMessage)) {
   return 0;
  }
  final String text = ((TextMessage)msg).getPayloadText();
  final int length = text == null ? 0 : text.length();
  return length == 0 ? 1 : (length + SEGMENT_SIZE - 1) / SEGMENT_SIZE;
 }

 /**
  * Throws at once, where a JSR-120 connection's receive blocks until a message arrives.
  */
 public Message receive() throws IOException {
  throw new IOException("no incoming messages");
 }

 public void send(final Message msg) throws IOException {
  if(msg == null) {
   throw new IOException("null message");
  }
  String to = msg.getAddress();
  if(to != null && to.startsWith(PREFIX)) {
   to = to.substring(PREFIX.length());
  }
  if(to == null || to.length() == 0) {
   throw new IOException("empty address");
  }
  if(!(msg instanceof TextMessage)) {
   throw new IOException("only text messages");
  }
  final String text = ((TextMessage)msg).getPayloadText();
  if(msg instanceof Text) {
   ((Text)msg).timestamp = new Date(); // sent time
  }
  System.out.println("SMS to " + to + ": " + (text == null ? "" : text));
 }

 public void setMessageListener(final MessageListener listener) throws IOException {
  // No incoming messages
 }

 public void close() throws IOException {
  // Nothing to free
 }
}
