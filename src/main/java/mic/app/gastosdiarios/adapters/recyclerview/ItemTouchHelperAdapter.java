/*
 * Receives drag moves and swipes forwarded by ItemTouchCallback, as adapter positions.
 */
package mic.app.gastosdiarios.adapters.recyclerview;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemSwiped(int position, int direction);

}
