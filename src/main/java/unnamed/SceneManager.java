/*
 * Keeps a Vector of Scene rows, a selected index and top, the first row drawn. On each update, an
 * open message popup takes all input. Otherwise the touch button, the right soft key, moves, fire
 * and taps are checked in that order. paint draws the title and then the rows from top until
 * listBottom. It draws the soft key area next, and the popup last over a dimmed screen. Events
 * from rows, the popup, the button and the soft keys all pass through handleEvent to the owner's
 * listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A titled list of items with a selection. Up and down (or a tap) select, fire, the left soft key
 * or a tap choose; the soft key added with addSoftKey sends its own event. A message can show on
 * top until pop() closes it.
 */
public final class SceneManager extends Widget implements Listener {

 private Listener       listener = null;
 private WrappedText    title    = null;
 private Vector         items    = new Vector();
 /**
  * -1 until a choosable item is added.
  */
 private int            selected = -1;
 /**
  * Index of the first visible row; move scrolls it to keep the selection in view.
  */
 private int            top      = 0;
 private SoftKeyBar     softKeys = null;
 private BlinkingCursor button   = null;
 private WrappedText    keyLabel = null;
 private Popup          message  = null;

 public SceneManager(final Listener listener, final WrappedText title) {
  super();
  this.listener = listener;
  this.title    = title;
 }

 public final void add(final Scene scene) {
  items.addElement(scene);
  // Only the first choosable item added becomes selected; later additions leave the selection
  // alone.
  if(selected == -1 && scene.isChoosable()) {
   selected = items.size() - 1;
  }
 }

 /**
  * Makes scene the only item.
  */
 public final void setScene(final Scene scene) {
  items.removeAllElements();
  selected = -1;
  top      = 0;
  add(scene);
 }

 /**
  * The soft key: a touch button of the sprite frame on a phone with a pointer, the right soft
  * key otherwise.
  */
 public final void addSoftKey(final int labelIndex, final int frame, final int event) {
  // keyLabel is used in both modes: it is drawn beside the touch button, or it becomes the right
  // label of the soft key bar.
  keyLabel = new WrappedText(labelIndex);
  if(Screen.touchMode) {
   button   = new BlinkingCursor(Context.sprites, frame, this, event);
   // The button goes in the bottom-right corner, one margin in from each edge.
   button.setPosition(Screen.bounds.width - button.bounds.width - Context.layout.margin,
                      Screen.bounds.height - button.bounds.height - Context.layout.margin);
  } else {
   softKeys = new SoftKeyBar(this);
   softKeys.setRight(keyLabel, event);
  }
 }

 public final void layout() {
  // Rows get the screen width minus four margins, matching paint's x of two margins; the title
  // wraps to the full width.
  final int width = Screen.bounds.width - 4 * Context.layout.margin;
  title.wrap(Screen.bounds.width);
  for(int i = 0; i < items.size(); i++) {
   ((Scene)items.elementAt(i)).layout(width);
  }
 }

 public final void showMessage(final WrappedText text, final int leftLabel, final int leftEvent,
                               final int rightLabel, final int rightEvent) {
  // Each call replaces any open message. A label of -1 leaves that side without a choice, so its
  // value stays -1 in the popup.
  message = new Popup(this, 0);
  message.setTitle(text);
  if(leftLabel != -1) {
   message.setLeft(new WrappedText(leftLabel), leftEvent);
  }
  if(rightLabel != -1) {
   message.setRight(new WrappedText(rightLabel), rightEvent);
  }
 }

 public final void pop() {
  message = null;
 }

 public final void handleEvent(final Object source, final int event) {
  listener.handleEvent(source, event);
 }

 private Scene item(final int index) {
  return (Scene)items.elementAt(index);
 }

 // The first row below the title, and the last one above the soft key.
 private int listTop() {
  return Context.layout.topBarHeight + 2;
 }

 private int listBottom() {
  // In touch mode, the button's height plus two margins is reserved; otherwise the soft key bar's
  // height is.
  return Screen.bounds.height - (button != null ? button.bounds.height + 2 * Context.layout.margin :
                                 SoftKeyBar.barHeight());
 }

 // Moves the selection by step to the next choosable item, wrapping at both ends.
 private void move(final int step) {
  // Adding items.size() * n keeps the sum non-negative before %. Example: size 5, selected 0, step
  // -1, n 1 gives (0 - 1 + 5) % 5 = 4. n runs up to size, so every index is tried once; if none is
  // choosable, the selection stays.
  for(int n = 1; n <= items.size(); n++) {
   final int index = (selected + step * n + items.size() * n) % items.size();
   if(item(index).isChoosable()) {
    selected = index;
    break;
   }
  }
  if(selected < top) {
   top = selected;
  }
  // Scrolls down until the selected row's bottom fits above listBottom. The selected > top check
  // stops this at a row taller than the list.
  while(selected > top && rowY(selected) + item(selected).getHeight() > listBottom()) {
   top++;
  }
 }

 private int rowY(final int index) {
  int y = listTop();
  for(int i = top; i < index; i++) {
   y += item(i).getHeight();
  }
  return y;
 }

 public final void update(final long elapsed) {
  // A local copy, because the listener may call pop during the popup's update.
  final Popup shown = message;
  if(shown != null) {
   shown.update(elapsed);
   return;
  }
  if(button != null) {
   button.update(elapsed);
  }
  // softKeys.reset releases the keys and sends the value of the soft key pressed to this manager's
  // handleEvent.
  if(softKeys != null && InputState.softRight) {
   softKeys.reset();
   return;
  }
  if(items.isEmpty()) {
   return;
  }
  if(InputState.moveUp) {
   // Only the move flags are cleared, so each press moves one step.
   InputState.consumeMove();
   move(-1);
  } else if(InputState.moveDown) {
   InputState.consumeMove();
   move(1);
  } else if((InputState.firePressed || InputState.softLeft) && selected != -1) {
   // Keys are released before choosing, so the same press can't choose again on the next frame.
   InputState.releaseKeys();
   item(selected).choose(this);
  } else if(InputState.touch.pressed) {
   // The tap is consumed whether or not it hits a row. Rows are walked from top with the same
   // heights paint uses, and only a choosable row is selected and chosen.
   InputState.touch.consume();
   int y = listTop();
   for(int i = top; i < items.size() && y < listBottom(); i++) {
    final int h = item(i).getHeight();
    if(InputState.touch.position.y >= y && InputState.touch.position.y < y + h &&
       item(i).isChoosable()) {
     selected = i;
     item(i).choose(this);
     break;
    }
    y += h;
   }
  }
 }

 protected final void paint(final Graphics g) {
  title.draw(g, 0, (Context.layout.topBarHeight - title.getHeight()) >> 1, 0);
  final int x     = 2 * Context.layout.margin;
  final int width = Screen.bounds.width - 4 * Context.layout.margin;
  int y           = listTop();
  for(int i = top; i < items.size() && y < listBottom(); i++) {
   final Scene scene = item(i);
   if(i == selected) {
    Highlighter.draw(g, 2, x - 2, y, width + 4, scene.getHeight());
   }
   scene.draw(g, x, y, width);
   y += scene.getHeight();
  }
  if(button != null) {
   button.draw(g);
   keyLabel.drawLines(g, button.bounds.x - keyLabel.getLineWidth(0) - 2,
                      button.bounds.y + ((button.bounds.height - keyLabel.getHeight()) >> 1),
                      0, 0, 1);
  } else if(softKeys != null) {
   // The left label follows the selection each frame: an ActionItem's actionLabel, or none. Its
   // value stays -1 because update handles the left soft key itself.
   if(selected != -1 && item(selected) instanceof ActionItem) {
    softKeys.setLeft(((ActionItem)item(selected)).actionLabel, -1);
   } else {
    softKeys.setLeft(null, -1);
   }
   softKeys.draw(g);
  }
  if(message != null) {
   HudRenderer.dimBackground(g);
   message.draw(g);
  }
 }
}
