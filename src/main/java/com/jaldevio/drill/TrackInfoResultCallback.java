/*
 * Bridges a result listener to the owner. A result is forwarded to showTrackInfo with the item;
 * status codes -3 and -1 record their key on the owner, and other codes are ignored.
 */
package com.jaldevio.drill;

final class TrackInfoResultCallback implements ResultListener.Callback {
    final Audio199564 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio199564 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ResultItem resultItem) {
        this.owner.showTrackInfo(this.item, resultItem);
    }

    @Override
    public final void onStatus(String statusKey, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                this.owner.lastTrackInfoKey = statusKey;
                break;
            default:
                break;
        }
    }
}
