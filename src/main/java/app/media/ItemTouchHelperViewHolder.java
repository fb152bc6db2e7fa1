package app.media;

/**
 * A view holder that SwipeCallback tells when a drag starts and ends.
 */
public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear(int position);
}
