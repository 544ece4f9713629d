package com.torvevio.said.ouledhouate.app.zrikaphone;

final class Audio238783$17 implements TrackInfoCallback {
  final Audio238783 activity;
  final AudioItem item;

  Audio238783$17(Audio238783 paramAudio238783, AudioItem paramAudioItem) {
    this.activity = paramAudio238783;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this.activity.removeDialog(3);
    Audio238783.access$5300(this.activity);

    this.activity.trackInfoTitle = this.item.title;
    // Without info, artist, album and year are blanked so the previous item's values never show.
    // The Shoutcast field is always cleared.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio238783.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio238783.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
