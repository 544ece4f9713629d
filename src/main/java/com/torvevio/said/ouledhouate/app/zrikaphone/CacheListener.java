package com.torvevio.said.ouledhouate.app.zrikaphone;

// What the audio screen holds while it listens to the audio cache.
interface CacheListener {
}
