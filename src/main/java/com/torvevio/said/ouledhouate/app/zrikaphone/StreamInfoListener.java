/*
 * Receives the result of a track-info lookup for one AudioItem and fills the activity's track-info
 * fields from it. It clears the activity's pending task and item references, takes the title and
 * description from the item and artist, album and year from the result, resets the scroll position
 * and shows the info dialog. A null result leaves artist, album and year as empty strings.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

final class StreamInfoListener implements TrackInfoCallback {
  final Audio238783 activity;
  final AudioItem item;

  StreamInfoListener(Audio238783 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The progress dialog is removed before the track info dialog is shown with the new fields.
    this.activity.removeDialog(Audio238783.DIALOG_GETTING_TRACK_INFO);
    this.activity.metadataTask = null;
    this.activity.trackInfoItem = null;

    this.activity.trackInfoTitle = this.item.title;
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
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio238783.DIALOG_TRACK_INFO);
  }
}
