/*
 * Packs the profile values into one byte record with DataOutputStream and reads them back with
 * DataInputStream. save and load must keep the same fields, in the same order and types, or load
 * reads shifted values. Lobby.refresh calls save after signing in.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The user's id and name, counters and achievements, kept in the record store "profile".
 */
public final class Profile {

 private static final String STORE = "profile";

 public final void save() {
  try {
   final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   final DataOutputStream out        = new DataOutputStream(bytes);
   out.writeInt(Achievements.userIds[0]);
   out.writeUTF(Achievements.userNames[0]);
   out.writeInt(GameBase.wins);
   out.writeInt(GameBase.draws);
   out.writeInt(GameBase.losses);
   out.writeInt(GameBase.bestScore);
   out.writeInt(PuzzleGame.streak);
   out.writeInt(PuzzleGame.gamesPlayed);
   out.writeInt(PuzzleGame.connectionsLost);
   // Three achievement flags; the loop count in load must match.
   for(int i = 0; i < 3; i++) {
    out.writeBoolean(Achievements.isUnlocked(i));
   }
   out.close();
   Util.writeRecord(STORE, bytes.toByteArray());
  } catch(Exception e) {
   e.printStackTrace();
  }
 }

 /**
  * Reads the saved profile; a new user keeps the defaults.
  */
 public final void load() {
  try {
   // A missing store throws before any field is set, so every default stays. A failure partway
   // keeps the fields already read.
   final DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                                                   Util.readRecord(STORE)));
   Achievements.userIds[0]    = in.readInt();
   Achievements.userNames[0]  = in.readUTF();
   GameBase.wins              = in.readInt();
   GameBase.draws             = in.readInt();
   GameBase.losses            = in.readInt();
   GameBase.bestScore         = in.readInt();
   PuzzleGame.streak          = in.readInt();
   PuzzleGame.gamesPlayed     = in.readInt();
   PuzzleGame.connectionsLost = in.readInt();
   for(int i = 0; i < 3; i++) {
    Achievements.setUnlocked(i, in.readBoolean());
   }
  } catch(RecordStoreNotFoundException e) {
   // A new user.
  } catch(Exception e) {
   e.printStackTrace();
  }
 }
}
