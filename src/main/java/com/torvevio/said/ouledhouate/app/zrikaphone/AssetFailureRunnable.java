/*
 * Fills Audio238783's track-info fields from one AudioItem and swaps the progress dialog for the
 * info dialog, acting on the screen's fields directly.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

/**
 * Shows track info with only the title and description, clearing every other field.
 */
final class AssetFailureRunnable implements Runnable {
  final Audio238783 activity;
  final AudioItem item;

  AssetFailureRunnable(Audio238783 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio238783.DIALOG_GETTING_TRACK_INFO);
    // Both fields are cleared, so the screen no longer holds a pending metadata lookup or its
    // item.
    this.activity.metadataTask = null;
    this.activity.trackInfoItem = null;

    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The dialog opens scrolled to the top rather than at an earlier track's offset.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio238783.DIALOG_TRACK_INFO);
  }
}
