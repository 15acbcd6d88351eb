package org.jalvirix.utils.net;

/**
 * Progress of one download. BasicHTTP.download sets the total, sets the loaded count to the
 * resume offset, then increases it and calls onBytesLoaded for every chunk it writes.
 */
public class DownloadProgress {

    private volatile long loaded = 0;

    public void setTotal(long total) {
    }

    public void setLoaded(long loaded) {
        this.loaded = loaded;
    }

    public void increaseLoaded(long increase) {
        loaded += increase;
    }

    public long getLoaded() {
        return loaded;
    }

    /**
     * Called with every chunk written, before increaseLoaded.
     */
    public void onBytesLoaded(byte[] b, int len) {
    }
}
