/*
 * Fills the owner's track-info fields from the playlist item alone, blanking the four looked-up
 * fields. It then refreshes the dialog contents, removes dialog id 3 and shows dialog id 2.
 */
package com.jaldevio.drill;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio199564 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio199564 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideTrackInfoMenu();
        this.owner.hideTrackInfoProgress();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Contents are refreshed before showDialog so the dialog opens with this item's data.
        this.owner.updateTrackInfoDialogContents();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
