package com.torvevio.said.ouledhouate.app.zrikaphone;

/**
 * Only error codes -3 and -1 keep the error text in lastHtml. All other codes are ignored.
 */
final class Audio238783$16 implements PlaylistFetcher.PlaylistListener {
  final Audio238783 activity;
  final AudioItem item;

  Audio238783$16(Audio238783 paramAudio238783, AudioItem paramAudioItem) {
    this.activity = paramAudio238783;
    this.item = paramAudioItem;
  }

  @Override
  public final void onPlaylistLoaded(RemotePlaylist paramPlaylist)
  {
    Audio238783.access$3300(this.activity, this.item, paramPlaylist);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
      default:
        return;
      case -3:
      case -1:
    }
    this.activity.lastHtml = paramString;
  }
}
