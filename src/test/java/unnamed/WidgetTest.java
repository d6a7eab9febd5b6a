package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.softdp.Phone;

public class WidgetTest {

 @BeforeClass
 public static void start() throws Exception {
  Phone.start();
 }

 @Test
 public void keysMoveWrappingAndSoftKeysSendValues() {
  final boolean touch = Screen.touchMode;
  try {
   final int[] sent = {-1};
   final ListScreen list = list(false, sent);
   list.addItem(Constants.MENU_NEW_GAME, 11);
   list.addItem(Constants.MENU_ONLINE, 12);
   list.addItem(Constants.MENU_SMS, 13);
   list.addItemLabel(Constants.MENU_EXIT, 42, 99);
   InputState.resetInput();
   assertEquals(13, choose(list, sent, -1)); // up from the first wraps to the last
   assertEquals(11, choose(list, sent, -2)); // down from the last wraps to the first
   assertEquals(12, choose(list, sent, -2));
   InputState.setKey(-5, true);              // fire: the exit value
   list.update(40L);
   assertEquals(99, sent[0]);
   list.draw(Image.createImage(176, 220).getGraphics());
  } finally {
   Screen.touchMode = touch;
  }
 }

 // A list made in touch or keyboard mode; it sends the chosen id to sent[0].
 private static ListScreen list(final boolean touch, final int[] sent) {
  Screen.touchMode = touch;
  return new ListScreen(new Listener() {
   public void handleEvent(final Object source, final int event) {
    sent[0] = event;
   }
  });
 }

 // Moves with key (sending nothing), then the left soft key sends the highlighted id.
 private static int choose(final ListScreen list, final int[] sent, final int key) {
  sent[0] = -1;
  InputState.setKey(key, true);
  list.update(40L);
  assertEquals(-1, sent[0]);
  InputState.setKey(-6, true);
  list.update(40L);
  return sent[0];
 }

 // In touch mode a drag up scrolls a long list down: the first row shown then holds a later item.
 @Test
 public void aDragUpScrollsALongListDown() throws Exception {
  final boolean touch = Screen.touchMode;
  try {
   final int[] sent = {-1};
   final ListScreen list = list(true, sent);
   for(int i = 0; i < 30; i++) {
    list.addItem(Constants.MENU_NEW_GAME, i);
   }
   InputState.resetInput();
   final Field field = ListScreen.class.getDeclaredField("areaRect");
   field.setAccessible(true);
   final Rect area = (Rect)field.get(list);
   final int x = area.x + area.width / 2;
   InputState.pointerY = area.y + area.height - 2;
   Screen.current.pointerDragged(x, area.y + 2);
   list.update(40L);
   Screen.current.pointerPressed(x, area.y + 2);
   list.update(40L);
   list.update(200L);
   assertTrue(sent[0] > 0);
  } finally {
   Screen.touchMode = touch;
  }
 }

 @Test
 public void wrapsToWidthAndBreaksAtNewlines() {
  final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  final String s = "one two three four five six seven eight";
  final WrappedText text = new WrappedText(s);
  text.wrap(60);
  assertTrue(text.lines.length > 2);
  final StringBuffer joined = new StringBuffer();
  for(int i = 0; i < text.lines.length; i++) {
   final String line = s.substring(text.lines[i][0], text.lines[i][1] + 1);
   assertTrue(text.lines[i][2] <= 60);
   assertEquals(font.stringWidth(line), text.lines[i][2]);
   joined.append(i > 0 ? " " : "").append(line);
  }
  // Whole words; the spaces at the breaks are dropped.
  assertEquals(s, joined.toString());
  for(final String broken : new String[] {"ab^cd", "ab\ncd"}) {
   final WrappedText t = new WrappedText(broken);
   assertEquals(2, t.lines.length);
   assertEquals(3, t.lines[1][0]);
  }
 }

 @Test
 public void marksMeasureAndDrawAsTheSpriteFrame() throws Exception {
  final WrappedText text = new WrappedText("a &1 b", "icons", "marks");
  final Sprite icons     = new Sprite("icons", "marks");
  assertEquals(new WrappedText("a  b").lines[0][2] + icons.frameSize(0).width, text.lines[0][2]);
  // Over more lines, the renderer measures the mark and its digit as nothing.
  assertEquals(new WrappedText("a  b^c").lines[0][2],
               new WrappedText("a &1 b^c", "icons", "marks").lines[0][2]);
  final Image image = Image.createImage(176, 220);
  final Graphics g  = image.getGraphics();
  g.setColor(0);
  g.fillRect(0, 0, 176, 220);
  text.draw(g, 0, 0, 1);
  // Frame 1 of the marks sits after "a ", centred on the line, and " b" comes after it.
  final int x = Util.textRenderer.charWidth((short)'a') + Util.textRenderer.spaceWidth;
  final int y = (Util.textRenderer.lineHeight - 10) / 2;
  for(int i = 0; i < 100; i++) {
   assertEquals(pixel(icons.image.image, icons.frames[1][0], icons.frames[1][1]),
                pixel(image, x + i % 10, y + i / 10));
  }
 }

 private static int pixel(final Image image, final int x, final int y) {
  final int[] rgb = new int[1];
  image.getRGB(rgb, 0, 1, x, y, 1, 1);
  return rgb[0] & 0xffffff;
 }
}
