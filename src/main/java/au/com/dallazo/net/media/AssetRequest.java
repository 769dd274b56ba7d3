/*
 * Gson request body that carries a single content id under the JSON key idContent.
 */
package au.com.dallazo.net.media;

import com.google.gson.annotations.SerializedName;

public class AssetRequest {

	@SerializedName("idContent")
	private int mContentId;

	public AssetRequest(int contentId) {
		mContentId = contentId;
	}
}
