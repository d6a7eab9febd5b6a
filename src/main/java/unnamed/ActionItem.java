package unnamed;

/**
 * A list item that can be chosen; its action label names what choosing does.
 */
public class ActionItem extends Scene {

 public WrappedText actionLabel = null;

 public ActionItem(final WrappedText label, final WrappedText actionLabel, final int event) {
  super(label, event);
  this.actionLabel = actionLabel;
 }

 public boolean isChoosable() {
  return true;
 }
}
