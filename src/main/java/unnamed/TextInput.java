/*
 * A list entry that shows a wrapped hint above a framed line of text and, when chosen, hands input
 * over to a native TextBox screen. choose builds that box from the stored title, length limit and
 * mode and listens to it itself; commandAction copies the typed string into the inherited label
 * only for OK, then returns the display to Screen.current. getHeight and draw both lay out the
 * hint first, then the framed label.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A text field of a list: its hint above the text. Choosing it opens a TextBox to type in; OK puts
 * the typed text back. Mode 2 takes a phone number.
 */
public final class TextInput extends Scene implements CommandListener {

 private String      title     = null;
 private int         maxLength = 0;
 private byte        mode      = 0;
 private WrappedText hint      = null;
 private TextBox     box       = null;
 private Command     ok        = null;

 public TextInput(final WrappedText text, final String title, final int maxLength,
                  final byte mode, final WrappedText hint) {
  super(text, -1);
  this.title     = title;
  this.maxLength = maxLength;
  this.mode      = mode;
  this.hint      = hint;
 }

 public final boolean isChoosable() {
  return true;
 }

 public final void setText(final String text) {
  label.setText(text);
 }

 public final WrappedText getText() {
  return label;
 }

 /**
  * A new TextBox and OK command are made on every choice, so commandAction tells OK from Back by
  * identity against the latest ok field.
  */
 public final void choose(final Listener listener) {
  box = new TextBox(title, label.toString(), maxLength,
                    mode == 2 ? TextField.PHONENUMBER : TextField.ANY);
  ok  = new Command(new WrappedText(Constants.SOFT_LABEL_OK).toString(), Command.OK, 1);
  box.addCommand(ok);
  box.addCommand(new Command(new WrappedText(Constants.SOFT_LABEL_BACK).toString(),
                             Command.BACK, 1));
  box.setCommandListener(this);
  Display.getDisplay(Context.midlet).setCurrent(box);
 }

 public final void commandAction(final Command command, final Displayable displayable) {
  if(command == ok) {
   setText(box.getString());
  }
  // Runs for OK and Back alike, before the game screen is shown again.
  InputState.resetInput();
  Display.getDisplay(Context.midlet).setCurrent(Screen.current);
 }

 public final void layout(final int width) {
  super.layout(width);
  hint.wrap(width);
 }

 public final int getHeight() {
  // The 8 extra rows are 2 above the hint, 1 gap, 2 for the frame and 3 below it; with a hint of
  // 12 and a label of 14 the entry is 34 rows tall.
  return hint.getHeight() + label.getHeight() + 8;
 }

 public final void draw(final Graphics g, final int x, final int y, final int width) {
  hint.draw(g, x, y + 2, 1);
  final int top = y + hint.getHeight() + 3;
  g.setColor(0x000000);
  g.fillRect(x, top, width, label.getHeight() + 2);
  g.setColor(0xffffff);
  // drawRect covers one pixel more than its size in each direction, so width - 1 and height + 1
  // outline exactly the area filled above.
  g.drawRect(x, top, width - 1, label.getHeight() + 1);
  label.draw(g, x + 2, top + 1, 1);
 }
}
