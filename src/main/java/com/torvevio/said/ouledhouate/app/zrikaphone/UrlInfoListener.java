package com.torvevio.said.ouledhouate.app.zrikaphone;

/**
 * Only error codes -3 and -1 keep the error text in lastHtml. All other codes are ignored.
 */
final class UrlInfoListener implements UrlInfoTask.Listener {
  final Audio238783 activity;
  final AudioItem item;

  UrlInfoListener(Audio238783 paramAudio238783, AudioItem paramAudioItem) {
    this.activity = paramAudio238783;
    this.item = paramAudioItem;
  }

  @Override
  public final void onPlaylistLoaded(ShoutcastInfo paramPlaylist)
  {
    this.activity.showTrackInfo(this.item, paramPlaylist);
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
