package com.torvevio.said.ouledhouate.app.zrikaphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio screen as the app builds it: its services are bound as the host binds them (the real
 * AudioService and AudioCacheService hand their binders), and what the screen starts is run.
 */
public abstract class AudioScreenTestBase extends CacheTestBase {

    static final List<String> SAMPLE_TITLES = List.of("Tone", "Sample file", "Live stream", "Sample playlist");

    AudioService audio;
    AudioCacheService cache;
    ActivityController<Audio238783> controller;
    Audio238783 screen;
    final List<Intent> started = new ArrayList<>();

    @Before
    public void openScreen() throws Exception {
        // The shadow player takes every source as a minute of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = bind(AudioService.class, X + "audio.action.START");
        cache = bind(AudioCacheService.class, X + "AudioCache.action.START");
        open(null);
    }

    void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio238783.class, intent).setup();
        screen = controller.get();
        settle();
    }

    /** The screen binds each service with its START action. */
    private <T extends Service> T bind(Class<T> type, String action) {
        T service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Hands each service the screen (or a service) started to that service, as the host would, until none is left. */
    @SuppressWarnings("unchecked")
    void settle() throws Exception {
        for (int round = 0; round < 10; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = nextStarted()) != null) {
                started.add(intent);
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (type == AudioCacheService.class) {
                    cache.onStartCommand(intent, 0, 1);
                } else if (type != FileDownloader.class) {
                    run((Class<? extends IntentService>) type, intent);
                }
            }
            Thread.sleep(20);
        }
    }

    /** The last intent started for the class since the screen opened, or null. */
    Intent lastStarted(Class<?> type) {
        Intent last = null;
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                last = intent;
            }
        }
        return last;
    }

    RecyclerView list() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    List<String> rowTitles() {
        RecyclerView recycler = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    Menu optionsMenu() {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Chooses the options menu item, then runs what it started. */
    void choose(int id) throws Exception {
        optionsMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** The context menu a long press on the row opens. */
    Menu rowMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        return menu;
    }

    /** Hands the screen a row action of the group, as its context menu does (the item's id is the row). */
    void chooseForRow(int index, int group) {
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, index, 0, "action"));
    }
}
