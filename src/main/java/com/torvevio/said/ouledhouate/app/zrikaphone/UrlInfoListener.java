package com.torvevio.said.ouledhouate.app.zrikaphone;

/**
 * Only the error codes ERROR_FORMAT and ERROR_IO keep the failed URL in lastHtml. All other codes
 * are ignored.
 */
final class UrlInfoListener implements UrlInfoTask.Listener {
  final Audio238783 activity;
  final AudioItem item;

  UrlInfoListener(Audio238783 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int error)
  {
    switch (error)
    {
      default:
        return;
      case UrlInfoTask.ERROR_FORMAT:
      case UrlInfoTask.ERROR_IO:
    }
    this.activity.lastHtml = url;
  }
}
