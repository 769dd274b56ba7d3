/*
 * Carries an Encodable across a Parcel as one JSON string. writeToParcel adds the object's class
 * name under __class to its encoded map. The private Parcel constructor, reached through CREATOR,
 * reads that name back, builds the class with its no-argument constructor and fills it through
 * loadFrom.
 */
package com.sytatec.au.foundation.encodable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.Map;

import org.json.JSONException;

public class EncodableParcelable<T extends Encodable> implements Parcelable {
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, final int flags) {
		// A null mData writes a null string to the parcel, and so does a JSON failure.
		if (mData != null) {
			EncodedMap<String, Object> encodedMap = mData.toEncodedMap();
			// The __class key is put into the map that toEncodedMap returned, and the reading side
			// needs it to pick the class to build.
			encodedMap.put("__class", mData.getClass().getName());
			try {
				String output = EncodingUtils.toJson(encodedMap);
				dest.writeString(output);
			} catch (JSONException e) {
				LogIncoming.logError(mData.getClass().getName(), "Failed to write Encodable to JSON", e);
				dest.writeString(null);
				return;
			}
		} else {
			dest.writeString(null);
		}
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public EncodableParcelable createFromParcel(Parcel in) {
			return new EncodableParcelable(in);
		}

		public EncodableParcelable[] newArray(int size) {
			return new EncodableParcelable[size];
		}
	};

	public T mData;
	private ObjectMapper mapper;

	public EncodableParcelable(T data) {
		mData = data;
		JsonFactory jsonFactory = new JsonFactory();
		mapper = new ObjectMapper(jsonFactory);
	}

	private EncodableParcelable(Parcel in) {
		JsonFactory jsonFactory = new JsonFactory();
		mapper = new ObjectMapper(jsonFactory);
		TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {};
		Encodable data;
		// Stays unknown in the error log when parsing fails before __class is read.
		String className = "unknown";
		// Any exception here is only logged and leaves mData null: a null or malformed string, an
		// unknown class, or a failing loadFrom.
		try {
			Map<String, Object> rawData = mapper.readValue(in.readString(), typeRef);
			className = (String) rawData.get("__class");
			data = (Encodable) Class.forName(className).newInstance();
			data.loadFrom(rawData);
			mData = (T) data;
		} catch (Exception e) {
			LogIncoming.logError(className, "Failed read parcel data", e);
		}
	}

	@Override
	public String toString() {
		return "EncodableParcelable [mData=" + mData + "]";
	}
}
