/*
 * Callback reporting that an item moved from one position to another.
 */
package app.listener;

public interface ItemMoveListener {
    void onItemMove(int fromPosition, int toPosition);
}
