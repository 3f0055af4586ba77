/**
 * Receives the events that Menu.fireSelect sends: eventType 0 is selection, -1 leaving past the
 * left edge, -2 leaving past the right edge.
 */
public interface MenuListener {

    public void onMenuAction(Object menu, int eventType, int actionIndex);
}
