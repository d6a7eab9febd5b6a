/*
 * Boots the MIDlet and drives it. On the first startApp it fills the shared Context with strings,
 * the sprite sheet, layout sizes and the profile, and builds one PuzzleGame. Each startApp then
 * makes the Screen current and starts a thread that calls step about every 40 ms. step keeps
 * Util.currentTime, drops a finished GameState and puts up a fresh main menu whenever neither a
 * game state nor a menu is up. Menu choices come back through handleEvent, which starts the chosen
 * mode or the SMS screen and clears screen.menu.
 */
package com.softdp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Context;
import unnamed.Constants;
import unnamed.FontTextRenderer;
import unnamed.GameState;
import unnamed.InputState;
import unnamed.Listener;
import unnamed.ListScreen;
import unnamed.PuzzleGame;
import unnamed.Renderer;
import unnamed.Screen;
import unnamed.Sprite;
import unnamed.SpriteImage;
import unnamed.Util;
import unnamed.WapSmsScreen;

/**
 * The start: loads the shared resources, runs the frame loop on the full screen canvas and shows
 * the main menu whenever no screen runs.
 */
public final class Application extends MIDlet implements Runnable, Listener {

 /**
  * Codes that the main menu items and the quit popup pass back to handleEvent; only their
  * distinctness matters.
  */
 private static final int EVENT_NEW_GAME = 1;
 private static final int EVENT_CONTINUE = 2;
 private static final int EVENT_ONLINE   = 3;
 private static final int EVENT_SMS      = 4;
 private static final int EVENT_EXIT     = 5;
 private static final int EVENT_QUIT     = 6;
 private static final int EVENT_STAY     = 7;
 private static final int EVENT_SCORES   = 8;

 private Screen           screen         = null;
 private ListScreen       menu           = null;
 private PuzzleGame       game           = null;
 private Thread           loop           = null;
 /**
  * The system thread can clear this in pauseApp or destroyApp while run polls it on the loop
  * thread, hence volatile.
  */
 private volatile boolean running        = false;

 protected final void startApp() {
  // Setup runs only once, because startApp is called again after a pause and then only the display
  // and a new loop thread are needed.
  if(screen == null) {
   Context.midlet                    = this;
   Util.textRenderer                 = new FontTextRenderer();
   Util.loadStrings();
   screen                            = new Screen();
   // The definition is read before the image because Sprite.imagePath takes the sheet's path from
   // it.
   Context.resources.spriteDefinition = Util.readText("/sprites.txt");
   try {
    Context.resources.spriteImage    = new SpriteImage(Image.createImage(
                                        Sprite.imagePath(Context.resources.spriteDefinition)));
   } catch(java.io.IOException e) {
    // The IOException is rethrown unchecked, since this startApp declares no checked exceptions.
    throw new RuntimeException("Sprite sheet: " + e);
   }
   Context.sprites                   = new Sprite(Context.resources.spriteDefinition,
                                                  Context.resources.spriteImage);
   Context.layout.fontHeight         = Util.textRenderer.lineHeight;
   // One sprite frame plus one line of text; a 20 px frame and a 14 px font give a 34 px bar.
   Context.layout.topBarHeight       = Context.sprites.frameSize(11).height +
                                       Context.layout.fontHeight;
   Context.profile.load();
   game                              = new PuzzleGame(0, 0, screen.width, screen.height,
                                                      (byte)0, new InputState(), new Renderer());
  }
  Display.getDisplay(this).setCurrent(screen);
  // Set before the thread starts, or run could see false and end at once.
  running = true;
  loop    = new Thread(this);
  loop.start();
 }

 protected final void pauseApp() {
  running = false;
 }

 protected final void destroyApp(final boolean unconditional) {
  running = false;
 }

 public static void vibrate(final int ms) {
  Display.getDisplay(Context.midlet).vibrate(ms);
 }

 /**
  * The frame loop: about 25 frames a second.
  */
 public final void run() {
  while(running) {
   final long now = System.currentTimeMillis();
   step(now);
   try {
    // The sleep is 40 ms minus the frame's own time, but at least 5 ms: a 12 ms frame sleeps 28
    // ms, and a 50 ms frame still sleeps 5.
    Thread.sleep(Math.max(5L, 40L - (System.currentTimeMillis() - now)));
   } catch(InterruptedException e) {
    return;
   }
  }
 }

 /**
  * One frame at time now: the main menu comes back when no screen runs, then update and paint.
  */
 public final void step(final long now) {
  // Util.currentTime is 0 only before the first frame, so that frame gets 0 elapsed; frames at
  // 1000 and 1040 give 40.
  final long elapsed = Util.currentTime == 0L ? 0L : now - Util.currentTime;
  Util.currentTime   = now;
  // A finished state is dropped first so that the test below sees null in the same frame.
  if(GameState.current != null && GameState.current.finished) {
   GameState.current = null;
  }
  // The menu is built once per return to it, because screen.menu stays set until handleEvent
  // clears it.
  if(GameState.current == null && screen.menu == null) {
   screen.menu = buildMenu();
  }
  screen.tick(elapsed);
 }

 private ListScreen buildMenu() {
  // Clears the key or tap that ended the game so it does not also pick a menu item.
  InputState.resetInput();
  menu = new ListScreen(this);
  menu.addItem(Constants.MENU_NEW_GAME, EVENT_NEW_GAME);
  // Continue appears only when a record store named after the game exists; GameBase saves under
  // that name and deletes it at an offline game's end.
  if(hasSave()) {
   menu.addItem(Constants.MENU_CONTINUE, EVENT_CONTINUE);
  }
  menu.addItem(Constants.MENU_ONLINE, EVENT_ONLINE);
  menu.addItem(Constants.MENU_SCORES, EVENT_SCORES);
  menu.addItem(Constants.MENU_SMS, EVENT_SMS);
  menu.addItemLabel(Constants.MENU_EXIT, 42, EVENT_EXIT);
  return menu;
 }

 private boolean hasSave() {
  // listRecordStores returns null when this MIDlet has no stores, hence the null test in the loop
  // condition.
  final String[] stores = RecordStore.listRecordStores();
  for(int i = 0; stores != null && i < stores.length; i++) {
   if(stores[i].equals(game.getName())) {
    return true;
   }
  }
  return false;
 }

 public final void handleEvent(final Object source, final int event) {
  // The popup events return early so the menu stays on screen.
  if(event == EVENT_EXIT) {
   menu.openPopup(Constants.QUIT_QUESTION, Constants.YES, EVENT_QUIT, Constants.NO, EVENT_STAY);
   return;
  } else if(event == EVENT_STAY) {
   menu.closePopup();
   return;
  } else if(event == EVENT_QUIT) {
   running = false;
   // notifyDestroyed tells the system the MIDlet is done; clearing running ends the loop thread.
   notifyDestroyed();
   return;
  } else if(event == EVENT_NEW_GAME) {
   game.startNewGame();
   game.switchTo(0);
  } else if(event == EVENT_CONTINUE) {
   game.resumeGame();
   game.switchTo(0);
  } else if(event == EVENT_ONLINE) {
   game.startOnlineGame();
   game.switchTo(0);
  } else if(event == EVENT_SCORES) {
   game.showScoreboard();
   game.switchTo(0);
  } else if(event == EVENT_SMS) {
   WapSmsScreen.getInstance().show();
  }
  // Clearing the menu lets the screen move on to the mode just started, and step builds a new menu
  // once that mode's state ends.
  screen.menu = null;
 }
}
