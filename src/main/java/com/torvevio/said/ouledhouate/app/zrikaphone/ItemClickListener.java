/*
 * Receives a tile's click together with the holder that was clicked.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.view.View;

public interface ItemClickListener {

    void onItemClick(View view, ItemViewHolder holder);
}
