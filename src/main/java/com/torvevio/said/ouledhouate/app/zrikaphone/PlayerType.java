package com.torvevio.said.ouledhouate.app.zrikaphone;

// How the audio screen plays its tracks.
enum PlayerType {
    STREAM
}
