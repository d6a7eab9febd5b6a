/*
 * Screen for sending a WAP link by SMS: it reads the link and a sample number from sms.ini, lets
 * non-empty application properties replace either, and builds a menu with a tip, a number field, a
 * contacts entry when a contact table exists, and a send action. update and paint pick one of
 * three menus by state: 0 for the main menu, 1 for contact names, 2 for one contact's numbers.
 * Picking a number fills the field and returns to view 0; sending shows a message, passes number
 * and link to SmsSender and starts a WapRequest thread. The single instance is made lazily and
 * keeps its menus between shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WapSmsScreen extends GameState implements Listener {

 private String           wapLink       = null;
 private String           wapNumber     = null;
 private SceneManager     mainMenu      = null;
 private TextInput        numberInput   = null;
 private SceneManager     contactMenu   = null;
 private SceneManager     resultMenu    = null;
 private ValueTable       contacts      = new ValueTable((byte)5,
                                                         (byte)5,
                                                         20);

 private static WapSmsScreen instance = null;

 private WapSmsScreen() {
  // Load remote page link
  final IniFile ini = IniFile.load("sms.ini", ':');
  wapLink           = ini.get("WAP-Link");
  wapNumber         = ini.get("WAP-Number-Sample");
  // See if there is a different remote page link on the JAD file
  String temp;
  if((temp = Context.midlet.getAppProperty("WAP-Link")) != null &&
     !temp.equals("")) {
   wapLink = temp;
  }
  // See if there is a different sample number for tooltip
  if((temp = Context.midlet.getAppProperty("WAP-Number-Sample")) != null &&
     !temp.equals("")) {
   wapNumber = temp;
  }
 }

 public static WapSmsScreen getInstance() {
  if(instance == null) {
   instance = new WapSmsScreen();
  }
  return instance;
 }

 public final void show() {
  switchTo(0);
  // Menus are built only on the first show, so the field keeps whatever was typed or picked
  // between visits.
  if(mainMenu == null) {
   mainMenu = new SceneManager(this, new WrappedText(Constants.TITLE));
   mainMenu.addSoftKey(Constants.SOFT_LABEL_OK, 42, 0);
   // Tip
   WrappedText temp = new WrappedText(Constants.SMS_LINK_LABEL);
   temp.appendText(" " + wapNumber);
   mainMenu.add(new Scene(temp, 0));
   // Number
   numberInput = new TextInput(new WrappedText(-1),
                               new WrappedText(Constants.NUMBER_LABEL).toString(),
                               18, (byte)2,
                               new WrappedText(Constants.NUMBER_HINT));
   mainMenu.add(numberInput);
   numberInput.setText("+");
   // Contacts
   if(ValueTable.current() != null) {
    mainMenu.add(new ActionItem(new WrappedText(Constants.CONTACTS_TITLE),
                                new WrappedText(Constants.SELECT_LABEL), 1));
   }
   mainMenu.add(new ActionItem(new WrappedText(Constants.SEND_LABEL),
                               new WrappedText(Constants.SELECT_LABEL), 3));
   // Layout
   mainMenu.layout();
  }
 }
 
 protected final void update(final long elapsed) {
  if(state == 0) {
   mainMenu.update(elapsed);
  } else if(state == 1) {
   contactMenu.update(elapsed);
  } else if(state == 2) {
   resultMenu.update(elapsed);
  }
 }
 
 public final void handleEvent(final Object source, final int event) {
  // The main menu's soft key sends event 0, which pops the menu and ends the screen.
  if(event == 0) {
   mainMenu.pop();
   finished = true;
  } else if(event == 1) {
   // Fetch latest contacts
   contacts = ValueTable.current();
   // An empty table shows a message whose key sends event 6, which pops it.
   if(contacts.size == 0) {
    mainMenu.showMessage(new WrappedText(Constants.NO_CONTACTS),
                         Constants.SOFT_LABEL_BACK, 6, -1, -1);
    return;
    }
   contactMenu = new SceneManager(this, new WrappedText(Constants.CONTACTS_TITLE));
   contactMenu.addSoftKey(Constants.SOFT_LABEL_OK, 42, 2);
   final Object names[] = contacts.keys();
   for(int s = 0; s < contacts.size; s++) {
    // Each name becomes a list item that sends event 4 with itself as source.
    contactMenu.add(new ListItem(new WrappedText((String)names[s]), 1, -1,
                                 new WrappedText(Constants.EMPTY_LABEL), 4));
   }
   setView(1);
  } else if(event == 4) {
   final ListItem selected = (ListItem)source;
   final String contactName = selected.label.toString();
   final String numbers[] = (String[])contacts.lookup(contactName);
   // One number fills the field at once; several are listed and picked through event 5, e.g. a
   // contact with two numbers opens view 2.
   if(numbers.length != 1) {
    resultMenu = new SceneManager(this, new WrappedText(Constants.CONTACTS_TITLE));
    // This soft key sends event 1, which rebuilds the name list and returns to view 1.
    resultMenu.addSoftKey(Constants.SOFT_LABEL_OK, 42, 1);
    for(int s = 0; s < numbers.length; s++) {
     resultMenu.add(new ListItem(new WrappedText(Util.textRenderer, numbers[s], null, null),
                                 1, -1, new WrappedText(Constants.EMPTY_LABEL), 5));
    }
    setView(2);
   } else {
    numberInput.setText(numbers[0]);
    setView(0);
   }
  } else if(event == 5) {
   final ListItem selected = (ListItem)source;
   final String contactNumber = selected.label.toString();
   numberInput.setText(contactNumber);
   setView(0);
  } else if(event == 3) {
   // Show sending
   mainMenu.showMessage(new WrappedText(Constants.SENDING_LABEL),
                        -1, 6, -1, -1);
   // Send message
   final String number = numberInput.getText().toString();
   SmsSender.send(number, wapLink);
   // Request page
   final Thread request = new Thread(new WapRequest(this));
   request.start();
  } else if(event == 2) {
   setView(0);
  } else if(event == 6) {
   // Close message
   mainMenu.pop();
  }
 }
 
 protected final void paint(final Graphics g) {
  if(state == 0) {
   HudRenderer.drawBackground(g);
   mainMenu.draw(g);
  } else if(state == 1) {
   HudRenderer.drawBackground(g);
   contactMenu.draw(g);
  } else if(state == 2) {
   HudRenderer.drawBackground(g);
   resultMenu.draw(g);
  }
 }
}
