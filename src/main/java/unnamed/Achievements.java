package unnamed;

/**
 * The signed-in user (index 0; id 0 = not signed in) and the achievements unlocked.
 */
public final class Achievements {

 public static int[]      userIds   = {0};
 public static String[]   userNames = {""};
 private static boolean[] unlocked  = new boolean[3];

 private Achievements() {
  super();
 }

 public static boolean isUnlocked(final int id) {
  return unlocked[id];
 }

 public static void setUnlocked(final int id, final boolean value) {
  unlocked[id] = value;
 }
}
