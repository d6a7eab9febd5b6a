package unnamed;

/**
 * Turns string table codes into characters: each code is one UTF-16 character.
 */
public final class Encoder {

 private static Encoder instance = null;

 private Encoder() {
  super();
 }

 public static Encoder getInstance() {
  if(instance == null) {
   instance = new Encoder();
  }
  return instance;
 }

 public final String encode(final short[] codes) {
  final StringBuffer buffer = new StringBuffer(codes.length);
  for(int i = 0; i < codes.length; i++) {
   buffer.append((char)codes[i]);
  }
  return buffer.toString();
 }
}
