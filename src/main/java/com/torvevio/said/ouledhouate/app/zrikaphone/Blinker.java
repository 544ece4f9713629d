package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.os.Handler;

/**
 * Runs the given blink step every delay milliseconds while running; the owner posts runnable to
 * start it and removes it from handler to stop it.
 */
final class Blinker {

    final Handler handler = new Handler();
    final long delay = 500L;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
