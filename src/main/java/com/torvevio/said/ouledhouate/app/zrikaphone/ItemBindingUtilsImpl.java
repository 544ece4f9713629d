/*
 * Fills a dashboard tile: the title as text, and the image loaded by Glide from its drawable id
 * into the tile's ImageView. Each binding passed in must be a DashboardItemBinding, or the cast
 * throws ClassCastException.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.databinding.ViewDataBinding;

import com.bumptech.glide.Glide;
import com.torvevio.said.ouledhouate.app.zrikaphone.databinding.DashboardItemBinding;

public class ItemBindingUtilsImpl implements ItemBindingUtils {

    @Override
    public void setTitle(ViewDataBinding binding, String title) {
        ((DashboardItemBinding) binding).itemTitle.setText(title);
    }

    @Override
    public void setImage(ViewDataBinding binding, int drawableId) {
        DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
        Glide.with(itemBinding.itemImage.getContext()).load(drawableId).into(itemBinding.itemImage);
    }
}
