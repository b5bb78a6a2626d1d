/*
 * Takes the track info fetched for one AudioItem and shows it. It closes the progress dialog and
 * copies the item's title and location into the player's info fields. It copies artist, album and
 * genre from the info, or leaves them blank when the info is null. It then refreshes the
 * statistics UI and opens the track info dialog.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

final class AudioplayerInfoCallback implements TrackInfoListener {

        final Audioplayer_1595205360_7c046e71e1 outer;

        final AudioItem item;

        AudioplayerInfoCallback(Audioplayer_1595205360_7c046e71e1 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // 3: progress dialog
            outer.removeDialog(3);
            outer.cancelProgressDialog();
            outer.infoTitle = item.title;
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            // The comment field is always blank, whether or not info arrived.
            outer.infoComment = "";
            outer.infoLocation = item.location;
            outer.updateStatisticUi();



            // The flag is set only after every info field has been filled, and before the menu is
            // invalidated and dialog 2 is opened.
            outer.trackInfoReady = true;
            outer.invalidateOptionsMenu();
            // 2: track info dialog
            outer.showDialog(2);
        }
    }
