package com.brisarix;

final class Radio234033Closure17 implements Runnable {
    final Radio234033 radio;
    final AudioItem item;

    Radio234033Closure17(Radio234033 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio234033.access$5200(radio);
        Radio234033.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio234033.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
