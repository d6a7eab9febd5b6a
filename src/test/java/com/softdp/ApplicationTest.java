package com.softdp;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.GameState;
import unnamed.Screen;

public class ApplicationTest {

 @Test
 public void startsOnTheMainMenu() throws Exception {
  Phone.start();
  Phone.frames(2, 40L);
  assertNull(GameState.current);
  assertNotNull(Screen.current.menu);
 }
}
