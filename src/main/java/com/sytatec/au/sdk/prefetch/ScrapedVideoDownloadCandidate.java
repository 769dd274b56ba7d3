/*
 * Describes one scraped video source by url and file name, with optional width and bitrate, and
 * orders candidates so the larger width, then the larger bitrate, compares greater.
 */
package com.sytatec.au.sdk.prefetch;

public class ScrapedVideoDownloadCandidate implements Comparable {

    String url;
    private String videoFileName;
    private int width, bitrate;

    /**
     * An argument that is not a candidate makes the cast throw ClassCastException.
     */
    @Override
    public int compareTo(Object anotherCandidate) {
        // Orders by width first, then by bitrate; 0 only when both match.
        // 640/1000 against 480/800 gives 1, swapped gives -1.
        if (this.width != ((ScrapedVideoDownloadCandidate) anotherCandidate).width)
            return this.width > ((ScrapedVideoDownloadCandidate) anotherCandidate).width ? 1 : -1;

        else if (this.bitrate != ((ScrapedVideoDownloadCandidate) anotherCandidate).bitrate)
            return this.bitrate > ((ScrapedVideoDownloadCandidate) anotherCandidate).bitrate ? 1 : -1;

        return 0;
    }

    /**
     * Candidates built without size data use -1 for width and bitrate, so they sort below any
     * candidate whose width is non-negative.
     */
    public ScrapedVideoDownloadCandidate(String url, String videoFileName) {
        this(url, videoFileName, -1, -1);
    }

    public ScrapedVideoDownloadCandidate(String url, String videoFileName, int width, int bitrate) {
        this.url = url;
        this.videoFileName = videoFileName;
        this.width = width;
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        return "ScrapedVideoDownloadCandidate [mUrl=" + url + ", mVideoFileName=" + videoFileName + ", mWidth=" + width + ", mBitrate=" + bitrate + "]";
    }
}
