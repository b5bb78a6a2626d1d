/*
 * Shows track info built from the AudioItem alone, without fetched info. It closes the progress
 * dialog, sets the title and location from the item, blanks artist, album, genre and comment,
 * refreshes the statistics UI and opens the track info dialog.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

final class AudioplayerInfoRunnable implements Runnable {
        final Audioplayer_1595205360_7c046e71e1 outer;

        final AudioItem item;

        AudioplayerInfoRunnable(Audioplayer_1595205360_7c046e71e1 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // 3: progress dialog
            outer.removeDialog(3);
            outer.cancelProgressDialog();
            outer.invalidateOptionsMenu();

            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoLocation = item.location;
            outer.updateStatisticUi();



            // The flag is set only after all six info fields are filled, just before dialog 2
            // opens.
            outer.trackInfoReady = true;
            // 2: track info dialog
            outer.showDialog(2);
        }
    }
