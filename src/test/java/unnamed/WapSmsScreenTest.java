/*
 * Drives the SMS screen through the emulated phone: open clears the screen's static instance,
 * points the PIM stub at a contacts file and sends event 4 to the app, and each key press is
 * followed by one 40 ms frame. Private fields are read by reflection, a sent SMS is seen as the
 * line printed to System.out, and jad edits the emulator's JAD attributes, which a finally block
 * puts back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.JadProperties;

import com.softdp.Phone;

public class WapSmsScreenTest {

 private static final String CONTACTS = "stubs/contacts.txt";
 private static final String LINK     = "http://localhost:8642/wap"; // as in sms.ini

 /**
  * Looks the field up on the runtime class and then on each superclass in turn, so inherited
  * private fields are found; once getSuperclass gives null, the last NoSuchFieldException is
  * thrown.
  */
 private static Object get(final Object o, final String name) throws Exception {
  Class<?> c = o.getClass();
  while(true) {
   try {
    final Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
   } catch(NoSuchFieldException e) {
    if((c = c.getSuperclass()) == null) {
     throw e;
    }
   }
  }
 }

 // The SMS screen as on a fresh start (sms.ini and JAD read anew), contacts from the file
 private static WapSmsScreen open(final String contacts) throws Exception {
  Phone.start();
  // The PIM stub reads this property each time a contact list is opened, and uses
  // stubs/contacts.txt when it is unset or empty.
  System.setProperty("pim.contacts", contacts);
  final Field f = WapSmsScreen.class.getDeclaredField("instance");
  f.setAccessible(true);
  f.set(null, null);
  Phone.app.handleEvent(null, 4);
  Phone.frames(1, 40L);
  return (WapSmsScreen)GameState.current;
 }

 private static void key(final int code) {
  InputState.setKey(code, true);
  Phone.frames(1, 40L);
 }

 // The title of the message shown over the list, or null
 private static String message(final WapSmsScreen sms) throws Exception {
  final Object popup = get(get(sms, "mainMenu"), "message");
  return popup == null ? null : get(popup, "title").toString();
 }

 // What the phone shows, once the display has switched to a kind of screen
 private static Object shows(final Class kind) throws InterruptedException {
  final Display display = Display.getDisplay(Phone.app);
  // Polls at most 100 times, 20 ms apart, for about 2 s; if that kind never appears, the current
  // displayable is returned anyway, so the caller's cast or assertSame fails.
  for(int i = 0; i < 100 && !kind.isInstance(display.getCurrent()); i++) {
   Thread.sleep(20L);
  }
  return display.getCurrent();
 }

 private static String number(final WapSmsScreen sms) throws Exception {
  return ((TextInput)get(sms, "numberInput")).getText().toString();
 }

 // Chooses the send item: {the SMS printed, the message shown as it went out}
 private static String[] send(final WapSmsScreen sms) {
  final String[] seen = new String[2];
  final PrintStream out = System.out;
  // Only println(String) is overridden; the popup title is read at the moment the SMS line is
  // printed, because the message can close once the page request ends.
  System.setOut(new PrintStream(out) {
   public void println(final String s) {
    if(s.startsWith("SMS to ")) {
     seen[0] = s;
     try {
      seen[1] = message(sms);
     } catch(Exception e) {
      throw new RuntimeException(e);
     }
    }
    super.println(s);
   }
  });
  try {
   // Two presses down move to the send item, and key 53 chooses it, just as key 53 chooses items
   // in the other tests.
   key(-2);
   key(-2);
   key(53);
  } finally {
   System.setOut(out);
  }
  return seen;
 }

 // Sets the JAD property WAP-Link (null: none) where MIDlet.getAppProperty reads it
 private static void jad(final String value) throws Exception {
  Phone.start();
  final JadProperties jad = (JadProperties)get(MIDletBridge.getMicroEmulator(), "jad");
  if(value == null) {
   // Removing the attribute restores the case with no WAP-Link for the tests that run after this
   // one.
   jad.getMainAttributes().remove(new java.util.jar.Attributes.Name("WAP-Link"));
  } else {
   jad.getMainAttributes().putValue("WAP-Link", value);
  }
 }

 @Test
 public void typedNumberIsSentWithTheLink() throws Exception {
  final WapSmsScreen sms = open(CONTACTS);
  key(53); // the number field opens a TextBox
  final TextBox box = (TextBox)shows(TextBox.class);
  box.setString("+15550199");
  final TextInput input = (TextInput)get(sms, "numberInput");
  // Calls the input's private ok command directly, in place of pressing OK on the TextBox.
  input.commandAction((Command)get(input, "ok"), box);
  assertSame(Screen.current, shows(Screen.class));
  final String[] seen = send(sms);
  assertEquals("SMS to +15550199: " + LINK, seen[0]);
  assertEquals(Context.getString(Constants.SENDING_LABEL).toString(), seen[1]);
  // the page request ends (or fails) with event 6, which closes the message
  for(int i = 0; i < 100 && message(sms) != null; i++) {
   Thread.sleep(50L);
  }
  assertNull(message(sms));
 }

 @Test
 public void contactWithOneNumberFillsTheField() throws Exception {
  final WapSmsScreen sms = open(CONTACTS);
  key(-2);
  key(53); // Contacts
  assertEquals(1, sms.state);
  key(53); // Anna
  assertEquals(0, sms.state);
  assertEquals("+15550101", number(sms));
 }

 @Test
 public void contactWithSeveralNumbersListsThem() throws Exception {
  final WapSmsScreen sms = open(CONTACTS);
  key(-2);
  key(53);
  key(-2);
  key(53); // Boris
  assertEquals(2, sms.state);
  key(-2);
  key(53); // his second number
  assertEquals(0, sms.state);
  assertEquals("+15550103", number(sms));
 }

 @Test
 public void noContactsShowsAMessageThatBackCloses() throws Exception {
  final WapSmsScreen sms = open("stubs/contacts-empty.txt");
  key(-2);
  key(53);
  assertEquals(Context.getString(Constants.NO_CONTACTS).toString(), message(sms));
  assertEquals(0, sms.state);
  key(-6); // Back
  assertNull(message(sms));
 }

 @Test
 public void softKeyReturnsToTheMainMenu() throws Exception {
  final WapSmsScreen sms = open(CONTACTS);
  final Rect button = Context.sprites.frameSize(42);
  // Presses the centre of the sprite frame 42 button in the bottom-right corner, inset by the
  // layout margin on both axes.
  Screen.current.pointerPressed(Screen.bounds.width - Context.layout.margin - button.width / 2,
                                Screen.bounds.height - Context.layout.margin - button.height / 2);
  Phone.frames(6, 40L);
  assertTrue(sms.finished);
  assertNull(GameState.current);
  assertNotNull(Screen.current.menu);
 }

 @Test
 public void jadLinkOverridesTheIniOnlyWhenNotEmpty() throws Exception {
  try {
   jad("http://127.0.0.1:1/jad");
   // Nothing is typed, so the number part is only +; a non-empty WAP-Link replaces the sms.ini
   // link, and the empty value next falls back to it.
   assertEquals("SMS to +: http://127.0.0.1:1/jad", send(open(CONTACTS))[0]);
   jad("");
   assertEquals("SMS to +: " + LINK, send(open(CONTACTS))[0]);
  } finally {
   jad(null);
  }
 }
}
