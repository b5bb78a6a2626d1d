package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
