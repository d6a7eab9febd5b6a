package unnamed;

/**
 * Receives the events of widgets and screens.
 */
public interface Listener {

 public void handleEvent(Object source, int event);
}
