package com.assaabloy.mobilekeys.api.ble;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public interface ReaderConnectionListener {
    void onReaderConnectionOpened(Reader reader, OpeningType openingType);

    void onReaderConnectionClosed(Reader reader, OpeningResult openingResult);

    void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus);
}
