/*
 * Callback handed a RecyclerView view holder when that holder is selected.
 */
package app.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewHolderListener {
    void onViewHolderSelected(RecyclerView.ViewHolder viewHolder);
}
