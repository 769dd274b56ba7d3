package au.com.dallazo.util;

import android.text.TextUtils;

import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;

/**
 * ThumbnailSelector is used to return an image
 * depending on the {@link au.com.dallazo.media.model.media.MediaItem}
 * and the presentationMode of that item. 
 */
public class ThumbnailSelector {

	/**
	 * Select a thumbnail for a given {@link MediaItem}
	 * and presentation mode. Each mode tries the item's
	 * images in its own order and takes the first one
	 * that is not empty.
	 * @param mediaItem The media item
	 * @param viewWidth Desired width of the view
	 * @param viewHeight Desired height of the view
	 * @param presentationMode Presentation mode, 0 to 4
	 * @return URL of the first available thumbnail, or null for an unknown mode
	 */
	public static String pickThumbnail(MediaItem mediaItem, int viewWidth, int viewHeight, int presentationMode) {
		// Stays null when presentationMode is not 0 to 4. Inside a mode, the last fallback may
		// still leave it empty or null.
		String imageUrl = null;
		
		// The cases are not in numeric order. Only the label matters, since every case ends with
		// break.
		switch (presentationMode) {
		
		case 1:
			
			imageUrl = mediaItem.getComingUpImageUrl(viewWidth, viewHeight);
			if (TextUtils.isEmpty(imageUrl)) {
				imageUrl = mediaItem.getTitleImageUrl(viewWidth, viewHeight);
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = mediaItem.getThumbnailUrl(viewWidth, viewHeight);
					if (TextUtils.isEmpty(imageUrl)) {						
						imageUrl = mediaItem.getFeaturedImageUrl(viewWidth, viewHeight);
					}
				}
			}
			break;
	
		case 0:
		
			imageUrl = mediaItem.getFeaturedImageUrl(viewWidth, viewHeight);
			if (TextUtils.isEmpty(imageUrl)) {
				imageUrl = mediaItem.getTitleImageUrl(viewWidth, viewHeight);
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = mediaItem.getThumbnailUrl(viewWidth, viewHeight);
					if (TextUtils.isEmpty(imageUrl)) {						
						imageUrl = mediaItem.getComingUpImageUrl(viewWidth, viewHeight);
					}
				}
			}
			break;
			
		case 4:
			
			// Mode 4 alone starts from posterUrl, so it tries five images where the other modes
			// try four.
			imageUrl = MediaItem.buildImageUrl(viewWidth, viewHeight, mediaItem.posterUrl);
			if (TextUtils.isEmpty(imageUrl)) {						
				imageUrl = mediaItem.getTitleImageUrl(viewWidth, viewHeight);
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = mediaItem.getFeaturedImageUrl(viewWidth, viewHeight);
					if (TextUtils.isEmpty(imageUrl)) {
						imageUrl = mediaItem.getThumbnailUrl(viewWidth, viewHeight);
						if (TextUtils.isEmpty(imageUrl)) {
							imageUrl = mediaItem.getComingUpImageUrl(viewWidth, viewHeight);
						}
					}
				}
			}
			break;
				
		case 3:
					
			imageUrl = mediaItem.getThumbnailUrl(viewWidth, viewHeight);
			if (TextUtils.isEmpty(imageUrl)) {						
				imageUrl = mediaItem.getTitleImageUrl(viewWidth, viewHeight);
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = mediaItem.getFeaturedImageUrl(viewWidth, viewHeight);
					if (TextUtils.isEmpty(imageUrl)) {
						imageUrl = mediaItem.getComingUpImageUrl(viewWidth, viewHeight);
					}
				}
			}
			break;
	
		case 2:
			imageUrl = mediaItem.getTitleImageUrl(viewWidth, viewHeight);
				
			if (TextUtils.isEmpty(imageUrl)) {
				imageUrl = mediaItem.getFeaturedImageUrl(viewWidth, viewHeight);
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = mediaItem.getThumbnailUrl(viewWidth, viewHeight);
					if (TextUtils.isEmpty(imageUrl)) {
						imageUrl = mediaItem.getComingUpImageUrl(viewWidth, viewHeight);
					}
				}
			}
			break;
		}
			
		return imageUrl;
	}

	/**
	 * A stream start time with isLive gives 1, a start time without live gives 2, and no start
	 * time gives 3. Modes 0 and 4 never come from here.
	 */
	public static int presentationMode(MediaItem mediaItem) {
		if (mediaItem.hasStreamStartTime()) {
			if (mediaItem.isLive()) {
				return 1;
			} else {
				return 2;
			}
		} 
		return 3;
	}
	
	/**
	 * Tries title, header, feature, then poster. The result can still be empty or null.
	 */
	public static String channelThumbnail(Channel channel, int viewWidth, int viewHeight) {
		String imageUrl = channel.getTitleUrl(viewWidth, viewHeight);
		if (TextUtils.isEmpty(imageUrl)) {
			imageUrl = channel.getHeaderUrl(viewWidth, viewHeight);
			if (TextUtils.isEmpty(imageUrl)) {
				imageUrl = channel.getFeatureUrl(viewWidth, viewHeight);
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = channel.getPosterUrl(viewWidth, viewHeight);
				}
			}
		}
		return imageUrl;
	}

	public static String defaultThumbnail(MediaItem mediaItem) {
		// Mode 3 with zero width and height, so the thumbnail is tried first. What zero sizes
		// produce is up to the MediaItem URL builders.
		return pickThumbnail(mediaItem, 0, 0, 3);
	}


}
