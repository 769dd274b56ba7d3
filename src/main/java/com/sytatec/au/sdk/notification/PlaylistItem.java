/*
 * Pairs an integer type code with a payload; the no-argument form makes type 1 with null data,
 * which Playlist plays as an advertisement.
 */
package com.sytatec.au.sdk.notification;

public class PlaylistItem<T> {
    final int type;
    T data;

    public PlaylistItem() {
        this(1, null);
    }

    public PlaylistItem(int type, T data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        return "PlaylistItem{" +
                "mType=" + type +
                ", mData=" + data +
                '}';
    }
}
