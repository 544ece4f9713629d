package com.torvevio.said.ouledhouate.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.torvevio.said.ouledhouate.app.zrikaphone.databinding.DashboardItemBinding;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void opensWithOneTileForEachClassAndTappingStartsIt() throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView recycler = dashboard.findViewById(R.id.recycler);
        ShadowLooper.idleMainLooper();
        assertEquals(dashboard.getResources().getStringArray(R.array.activity_000_classes).length,
                recycler.getAdapter().getItemCount());
        ItemViewHolder holder = (ItemViewHolder) recycler.findViewHolderForAdapterPosition(0);
        DashboardItemBinding binding = (DashboardItemBinding) holder.binding;
        assertEquals("Audio", ((TextView) binding.itemTitle).getText().toString());
        for (int i = 0; i < 20 && !(binding.itemImage.getDrawable() instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(String.valueOf(binding.itemImage.getDrawable()), binding.itemImage.getDrawable() instanceof GlideBitmapDrawable);

        GlobalState.pendingTransition = true;
        GlobalState.transitionCount = 3;
        holder.itemView.performClick();
        Intent started = Shadows.shadowOf(dashboard).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783", started.getComponent().getClassName());
        assertEquals(false, GlobalState.pendingTransition);
        assertEquals(0, GlobalState.transitionCount);
    }

    @Test
    public void glideFindsTheModuleThroughTheManifestAndDecodesToArgb8888() throws Exception {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
