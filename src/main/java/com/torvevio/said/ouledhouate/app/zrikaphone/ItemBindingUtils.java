package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.databinding.ViewDataBinding;

/**
 * Puts a tile's title and image into its binding.
 */
public interface ItemBindingUtils {

    void setTitle(ViewDataBinding binding, String title);

    void setImage(ViewDataBinding binding, int drawableId);
}
