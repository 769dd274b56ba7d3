/*
 * Reads the height, width, bitrate and duration of a downloaded video through
 * MediaMetadataRetriever, using the descriptor's getId value as a uri. retrieve returns null when
 * that value is null or any step throws, and it releases the retriever either way. A missing
 * numeric field becomes -5000, and a missing duration becomes one second.
 */
package com.sytatec.au.sdk.prefetch;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

public class VideoMetaData {
	private static final String tag = VideoMetaData.class.getSimpleName();
	private int width;
	public int height;
	public int bitrate;
	public int durationSeconds;

	/**
	 * The arguments come height first, and retrieve passes them in that order.
	 */
	private VideoMetaData(int height, int width, int bitrate, int durationSeconds) {
		super();
		this.height = height;
		this.width = width;
		this.bitrate = bitrate;
		this.durationSeconds = durationSeconds;
	}

	private static Integer parseMetadataInt( String s ) {
		// Null means the key is absent; a non-numeric string throws NumberFormatException, which
		// retrieve catches.
		if( s == null ) return -5000;
		return Integer.valueOf( s );
	}

	public static VideoMetaData retrieve( UnifiedVideoDescriptor descriptor ){
		VideoMetaData videoInfo = null;

		String path = descriptor.getId();
		if ( path != null ) {
			MediaMetadataRetriever m = null;
			try {
				Uri uri = Uri.parse( descriptor.getId() );
				if(LogIncoming.enabled)
					LogIncoming.logInfo(tag, "Retrieving meta-data from " + path
						+ " for " + descriptor.getVideoId() + " (" + uri + ")");

				m = new MediaMetadataRetriever();

				m.setDataSource(ServiceBroker.getInstance().context, uri);

				String heightStr = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				String widthStr = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

				String bitrateStr = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

				String durationMillis = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				long durationSeconds = 1;
				if( durationMillis != null ){
					// Integer division truncates, so 2999 ms gives 2 seconds and anything under
					// 1000 ms gives 0.
					durationSeconds = Long.valueOf( durationMillis ) / 1000L;
				}
				videoInfo = new VideoMetaData(parseMetadataInt(heightStr),
					parseMetadataInt(widthStr),
					parseMetadataInt(bitrateStr),
					(int) durationSeconds );

			} catch (Exception e) {
				if(LogIncoming.enabled)
					LogIncoming.logError(tag, "Failed to retrieve video meta data: ", e);
			} finally {
				// Release runs on both success and failure; its own exceptions are ignored so they
				// cannot replace the result.
				if( m != null ){
					try {
						m.release();
					} catch (Exception ignored) {
					}
				}
			}

			// videoInfo may still be null here after a failure.
			if(LogIncoming.enabled)
					LogIncoming.logVerbose( tag, "Resolution " +  videoInfo );

		}
		return videoInfo;
	}

	@Override
	public String toString(){
		return( "VideoInfo [mHeight=" + height + ", mWidth=" + width + ", mBitrate=" + bitrate + ", mDurationSeconds=" + durationSeconds + "]" );
	}
}
