/*
 * Keeps a tile's binding for the adapter to fill. A click anywhere on the tile's root view is
 * passed to the listener with this holder, which the listener can use to find the position that
 * was clicked.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public ViewDataBinding binding;
    private final ItemClickListener listener;

    public ItemViewHolder(ViewDataBinding binding, ItemClickListener listener) {
        super(binding.getRoot());
        this.binding = binding;
        this.listener = listener;
        // The whole tile is the click target, not any one child view.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        listener.onItemClick(view, this);
    }
}
