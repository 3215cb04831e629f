/*
 * Shows looked-up track details in the owner's track-info dialog. It mirrors
 * ShowTrackInfoRunnable, but takes artist, album and year from the result.
 */
package com.jaldevio.drill;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio199564 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio199564 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideTrackInfoMenu();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the title and description from the item and
        // the three looked-up fields blank.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoDialogContents();
        this.owner.showingTrackInfo = true;
        this.owner.hideTrackInfoProgress();
        this.owner.showDialog(2);
    }
}
