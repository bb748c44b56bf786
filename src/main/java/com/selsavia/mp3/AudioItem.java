/*
 * Describes one playable track and carries it between components as a Parcelable. Tracks are
 * matched by full field equality or by isSame, which falls back to comparing normalized URIs. The
 * type decides whether a track is cacheable, read from assets, or has its uri shared. Builder sets
 * only uri, title, description and type, leaving artist, album and year null.
 */
package com.selsavia.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset shipped with the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	public enum TrackType
	{
		ASSET, REMOTE_FILE, LIVE_STREAM;

		boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Returned by empty(); every field is null except type, which is ASSET.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	String uri, title, description, artist, album, year;
	TrackType type = TrackType.ASSET;

	static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * Trims the uri and drops a trailing '/', so "http://host/a.mp3/ " and "http://host/a.mp3"
	 * compare equal.
	 */
	static String normalizeUri(String uri)
	{
		// A null uri throws NullPointerException here; isSame checks for null before calling.
		String normalized = uri.trim();
		// Every trailing slash goes: "a///" becomes "a".
		while (normalized.endsWith("/"))
			normalized = normalized.substring(0, normalized.length() - 1);
		return normalized;
	}

	/**
	 * The same track: equal items, or both uris the same once normalized, ignoring case.
	 */
	static boolean isSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same track; a single null never does.
		if (a == null || b == null)
			return a == b;
		if (a.equals(b))
			return true;
		return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	boolean isCacheable()
	{
		return type == TrackType.REMOTE_FILE;
	}

	boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/**
	 * An asset's uri means nothing outside the app.
	 */
	boolean shouldShareUri()
	{
		return !isAsset() && uri != null && uri.length() > 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		// Every field takes part, so two items with the same uri but different titles are unequal;
		// isSame covers that case.
		return type == other.type && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year);
	}

	@Override
	public int hashCode()
	{
		// Only uri is hashed, which agrees with equals because equal items always have equal uris.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The type is written last, by name, so createFromParcel must read the fields in exactly
		// this order.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// A name that matches no constant throws IllegalArgumentException from valueOf.
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	/**
	 * Fields left unset stay null, and type defaults to ASSET, as in AudioItem itself.
	 */
	static class Builder
	{
		String uri, title, description;
		TrackType type = TrackType.ASSET;

		AudioItem build()
		{
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}
}
