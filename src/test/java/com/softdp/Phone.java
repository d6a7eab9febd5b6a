package com.softdp;

import org.microemu.app.Headless;

import unnamed.Context;
import unnamed.Screen;

/**
 * Starts the program in-process on MicroEmulator's headless phone, then stops its frame loop so
 * that a test runs the frames itself, on a clock of its own.
 */
public final class Phone {

 public static Application app = null;
 public static long        now = 0L;

 public static synchronized Application start() throws InterruptedException {
  if(app == null) {
   System.setProperty("java.awt.headless", "true");
   Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                               "com.softdp.Application"});
   for(int i = 0; i < 200 && (Context.midlet == null || Screen.current == null); i++) {
    Thread.sleep(50L);
   }
   app = (Application)Context.midlet;
   app.pauseApp();
   Thread.sleep(200L);
   now = System.currentTimeMillis();
   app.step(now);
  }
  return app;
 }

 /** Runs n frames of ms milliseconds each. */
 public static void frames(final int n, final long ms) {
  for(int i = 0; i < n; i++) {
   now += ms;
   app.step(now);
  }
 }
}
