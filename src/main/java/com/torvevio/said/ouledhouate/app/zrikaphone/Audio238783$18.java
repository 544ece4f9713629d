package com.torvevio.said.ouledhouate.app.zrikaphone;

/**
 * Shows track info with only the title and description, clearing every other field.
 */
final class Audio238783$18 implements Runnable {
  final Audio238783 activity;
  final AudioItem item;

  Audio238783$18(Audio238783 paramAudio238783, AudioItem paramAudioItem) {
    this.activity = paramAudio238783;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio238783.access$5300(this.activity);

    Audio238783.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio238783.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
