/*
 * Vertical menu of text items drawn as framed rows centred on screen, with a scroll window of at
 * most maxVisible rows. Keyboard mode moves a selection with wraparound and keeps the soft-key bar
 * carrying the selected item's id; touch mode picks the tapped row, scrolls with the scroll inputs
 * and can show a touch button. A chosen row sends its id to the listener after 150 ms, and while a
 * popup is open update serves only the popup. Events from the popup, soft keys and button reach
 * the listener through handleEvent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListScreen extends Widget implements Listener {

 /**
  * Size of sprite frame 16, read once for all lists: each row is this tall, and one width of it
  * pads the frame on each side.
  */
 private static Rect      sharedRect      = null;

 private Listener         listener        = null;
 private WrappedText[]    items           = null;
 private int[]            itemIds         = null;
 private int              count           = 0;
 private int              visibleCount    = 0;
 private int              maxVisible      = 0;
 private int              topIndex        = 0;
 private int              selectedIndex   = 0;
 private SoftKeyBar       softKeys        = null;
 private WrappedText      emptyLabel      = null;
 private Popup            popupMenu       = null;
 private int              contentWidth    = 0;
 private Rect             areaRect        = null;
 private boolean          selecting       = false;
 private long             selectTime      = 0L;
 private int              scrollOffset    = 0;
 private BlinkingCursor   touchCursor     = null;

 public ListScreen(final Listener listener) {
  super();
  areaRect             = new Rect();
  this.listener        = listener;
  items                = new WrappedText[10];
  itemIds              = new int[10];
  if(!Screen.touchMode) {
   softKeys     = new SoftKeyBar(this);
   areaRect.height     -= SoftKeyBar.barHeight();
  }
  emptyLabel           = new WrappedText(Constants.EMPTY_LABEL);
  if(sharedRect == null) {
   // Shared item box size
   sharedRect = Context.sprites.frameSize(16);
  }
  // One row's height is taken off the screen and one more row subtracted, e.g. height 320 and rows
  // of 40 give (320 - 40) / 40 - 1 = 6 rows.
  maxVisible    = (Screen.current.height - sharedRect.height) / sharedRect.height - 1;
 }

 public final void addItem(final int stringIndex, final int value) {
  final WrappedText newItem = new WrappedText(stringIndex);
  // New item storing
  if(count == items.length) {
   // Table grow
   final WrappedText[] tempItems      = new WrappedText[items.length + 10];
   final int[] tempValues             = new int[tempItems.length];
   if(tempItems.length > items.length) {
    System.arraycopy(items, 0, tempItems, 0, items.length);
    System.arraycopy(itemIds, 0, tempValues, 0, itemIds.length);
   } else {
    System.arraycopy(items, 0, tempItems, 0, tempItems.length);
    System.arraycopy(itemIds, 0, tempValues, 0, tempValues.length);
   }
   items   = tempItems;
   itemIds = tempValues;
  }
  items[count]    = newItem;
  items[count].wrap(Screen.current.width);
  itemIds[count]  = value;
  count++;
  // The first item is the initial selection, so the soft keys get its id.
  if(count == 1) {
   if(!Screen.touchMode) {
    // Update soft-keys
    softKeys.setLeft(emptyLabel, value);
    softKeys.setRight(new WrappedText(-1), value);
   }
  }
  // Grow the visible rows
  if(visibleCount < maxVisible) {
   visibleCount++;
  }
  // Measure width
  contentWidth = 0;
  for(int s = 0; s < count; s++) {
   if(items[s].getLineWidth(0) > contentWidth) {
    contentWidth = items[s].getLineWidth(0);
   }
  }
  // Frame size and position
  areaRect.width = contentWidth + (sharedRect.width << 1);
  areaRect.x     = (Screen.current.width - areaRect.width) >> 1;
  areaRect.height = ((visibleCount) * sharedRect.height);
  // Vertical centring leaves out the soft-key bar, or in touch mode the touch button's height if
  // the button already exists.
  if(!Screen.touchMode) {
   areaRect.y     = (Screen.current.height - SoftKeyBar.barHeight() - areaRect.height) >> 1;
  } else {
   if(touchCursor != null) {
    areaRect.y    = (Screen.current.height - touchCursor.bounds.height - areaRect.height) >> 1;
   } else {
    areaRect.y    = (Screen.current.height - areaRect.height) >> 1;
   }
  }
  // Re-wrap
  for(int s = 0; s < count; s++) {
   items[s].wrap(contentWidth);
  }
 }

 public final void addItemLabel(final int stringIndex, final int animationIndex,
                                final int value) {
  // In touch mode the label is not shown; a touch button at the bottom-left margin carries the
  // value instead.
  if(Screen.touchMode) {
   touchCursor = new BlinkingCursor(Context.sprites, animationIndex, this, value);
   touchCursor.setPosition(Context.layout.margin, Screen.current.height - touchCursor.bounds.height - Context.layout.margin);
   return;
  }
  softKeys.setCenter(new WrappedText(stringIndex), value);
 }

 public final void openPopup(final int titleIndex, final int leftIndex,
                             final int leftKey, final int rightIndex,
                             final int rightKey) {
  // Open popup
  popupMenu = new Popup(this, 0);
  // A side is added only when its key is not -1.
  if(leftKey != -1) {
   popupMenu.setLeft(new WrappedText(leftIndex), leftKey);
  }
  if(rightKey != -1) {
   popupMenu.setRight(new WrappedText(rightIndex), rightKey);
  }
  popupMenu.setTitle(new WrappedText(titleIndex));
 }

 public final void update(final long elapsed) {
  if(popupMenu != null) {
   popupMenu.update(elapsed);
   return;
  }
  // After a pick, input is ignored until more than 150 ms of update time pass, then the selected
  // id is sent once.
  if(selecting) {
   selectTime    += elapsed;
   if(selectTime > 150L) {
    // Selection delay elapsed
    selecting    = false;
    listener.handleEvent(this, itemIds[selectedIndex]);
    return;
   }
  } else {
   // Navigation
   if(Screen.touchMode) {
    // Touch mode
    if(touchCursor != null) {
     touchCursor.update(elapsed);
    }
    // Screen touch
    if(InputState.touch.pressed &&
       Collision.overlaps(InputState.touch.position, areaRect)) {
     // Row comes from the touch's offset inside the frame, e.g. y 130, frame top 100, rows of 40
     // give row 0; topIndex turns it into an item index.
     final int row = (InputState.touch.position.y - areaRect.y) / sharedRect.height;
     if(row >= 0 && row < visibleCount) {
      selectedIndex = topIndex + row;
      selecting   = true;
      selectTime  = 0L;
     }
     InputState.touch.pressed = false;
    }
    // Scroll buttons
    if(InputState.scrollDown.pressed &&
       Collision.overlaps(InputState.scrollDown.position, areaRect)) {
     scrollOffset          += InputState.scrollDown.step.amount;
     InputState.scrollDown.pressed   = false;
    }
    if(InputState.scrollUp.pressed &&
       Collision.overlaps(InputState.scrollUp.position, areaRect)) {
     scrollOffset          -= InputState.scrollUp.step.amount;
     InputState.scrollUp.pressed     = false;
    }
    // Align
    if(scrollOffset < 0) {
     scrollOffset  = 0;
    }
    // The offset is clamped to 0 .. (count - visibleCount + 1) rows of pixels, then its top row is
    // capped so the window never runs past the last item; e.g. 10 items, 6 visible, rows of 40:
    // offset 200 gives row 5, capped to 4.
    int maxOffset  = 0;
    if(count > visibleCount) {
     maxOffset    = (count - visibleCount + 1) * sharedRect.height;
    }
    if(scrollOffset > maxOffset) {
     scrollOffset = maxOffset;
    }
    // Recompute top item
    int startScroll = scrollOffset / sharedRect.height;
    if(count > visibleCount) {
     if(startScroll + visibleCount >= count) {
      startScroll  = count - visibleCount;
     }
     // Update only if it changes
     if(startScroll != topIndex) {
      topIndex = startScroll;
     }
    }
   } else {
    // Keyboard mode
    softKeys.reset();
    if(InputState.moveUp) {
     selectedIndex--;
     if(selectedIndex < 0) {
      // List top reached
      selectedIndex        = count - 1;
      topIndex       = count - visibleCount;
     } else {
      // The window moves up a row only while the selection is above the final window's start and
      // the window is not at the top.
      if(topIndex > 0 && selectedIndex < count - visibleCount) {
       topIndex--;
      }
     }
     // Update soft-keys
     softKeys.setLeft(emptyLabel, itemIds[selectedIndex]);
     softKeys.setRight(new WrappedText(-1), itemIds[selectedIndex]);
     InputState.consumeMove();
    } else if(InputState.moveDown) {
     selectedIndex++;
     if(selectedIndex >= count) {
      // List bottom reached
      selectedIndex        = 0;
      topIndex       = 0;
     } else {
      // The window moves down once the selection passes the first visibleCount rows and there is
      // still room to scroll.
      if(selectedIndex >= visibleCount && 
         topIndex < count - visibleCount) {
       topIndex++;
      }
     }
     // Update soft-keys
     softKeys.setLeft(emptyLabel, itemIds[selectedIndex]);
     softKeys.setRight(new WrappedText(-1), itemIds[selectedIndex]);
     InputState.consumeMove();
    }
   }
  }
 }

 public final void closePopup() {
  if(popupMenu != null) {
   popupMenu = null;
  }
 }

 public final void handleEvent(final Object source, final int event) {
  listener.handleEvent(source, event);
 }

 protected final void paint(final Graphics g) {
  final Sprite sprite = Context.sprites;
  final int boxWidth = sharedRect.width;
  final int itemHeight  = sharedRect.height;
  // cells is the content width in box widths rounded up, e.g. 100 / 16 gives 7; cells - 1 are laid
  // from the left and the last sits flush with the right edge, so the span is covered with some
  // overlap.
  int cells    = (contentWidth / boxWidth);
  if(contentWidth % boxWidth != 0) {
   cells++;
  }
  // Draw items
  for(int s = topIndex; s < topIndex + visibleCount; s++) {
   // Left part
   if((!Screen.touchMode || selecting) &&
      s == selectedIndex && popupMenu == null) {
    sprite.frame  = 17;
   } else {
    sprite.frame  = 15;
   }
   sprite.transform = 0;
   sprite.bounds.x = areaRect.x + boxWidth - 1;
   sprite.bounds.y = areaRect.y + (s - topIndex) * itemHeight + (itemHeight >> 1);
   sprite.draw(g);
   // Mid part
   if((!Screen.touchMode || selecting) &&
      s == selectedIndex && popupMenu == null) {
    sprite.frame  = 18;
   } else {
    sprite.frame  = 16;
   }
   for(int w = 0; w < cells - 1; w++) {
    sprite.bounds.x = areaRect.x + boxWidth + w * boxWidth;
    sprite.draw(g);
   }
   // Last cell
   sprite.bounds.x = areaRect.x + boxWidth + contentWidth - boxWidth;
   sprite.draw(g);
   // Right part
   if((!Screen.touchMode || selecting) &&
      s == selectedIndex && popupMenu == null) {
    sprite.frame  = 17;
   } else {
    sprite.frame  = 15;
   }
   // The right cap uses transform 2 instead of 0.
   sprite.transform = 2;
   sprite.bounds.x = areaRect.x + boxWidth + contentWidth;
   sprite.draw(g);
   // Label
   items[s].drawLines(g, areaRect.x + boxWidth, areaRect.y +
                      (s - topIndex) * itemHeight + ((itemHeight -
                      items[s].getHeight()) >> 1), 0, 0, 0);
  }
  // Draw soft-keys
  if(Screen.touchMode) {
   if(touchCursor != null) {
    touchCursor.draw(g);
   }
  } else {
   softKeys.draw(g);
  }
  // Draw popup if any
  if(popupMenu != null) {
   // The list is dimmed before the popup so it shows behind it.
   HudRenderer.dimBackground(g);
   popupMenu.draw(g);
  }
 }

 public final boolean hasPopup() {
  if(popupMenu != null) {
   return true;
  }
  return false;
 }
}
