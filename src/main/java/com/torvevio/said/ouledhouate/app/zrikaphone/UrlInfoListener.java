package com.torvevio.said.ouledhouate.app.zrikaphone;

/**
 * Only the error codes ERROR_FORMAT and ERROR_IO keep the failed URL in lastHtml. All other codes
 * are ignored.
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
      case UrlInfoTask.ERROR_FORMAT:
      case UrlInfoTask.ERROR_IO:
    }
    this.activity.lastHtml = paramString;
  }
}
