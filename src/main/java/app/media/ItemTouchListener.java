/*
 * Receives swipe dismissals and drag moves, as adapter positions, from SwipeCallback.
 */
package app.media;

public interface ItemTouchListener {
    void onItemDismiss(int position);

    void onItemMove(int fromPosition, int toPosition);
}
