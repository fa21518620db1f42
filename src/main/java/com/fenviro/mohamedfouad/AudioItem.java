/*
 * Describes one playable track and carries it between components as a Parcelable. Its type decides
 * how playback opens it. There are two notions of identity: equals compares address, title,
 * description and type, while isSame compares only the normalised addresses and ignores case.
 */
package com.fenviro.mohamedfouad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset of the playlist's folder, a file on the device, or
 * a remote address, which a live stream always is), its title and description, and the tags read
 * from it.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		ASSET,
		FILE,
		REMOTE,
		LIVE;

		public boolean isLive()
		{
			return this == LIVE;
		}

		/**
		 * The type named in a track-types array; an unknown name is taken from the address.
		 */
		static Type parse(String name, String uri)
		{
			if (name != null)
			{
				for (Type type : values())
				{
					// Names match regardless of case and surrounding spaces, so " live " gives
					// LIVE.
					if (type.name().equalsIgnoreCase(name.trim()))
						return type;
				}
			}
			if (isRemoteUri(uri))
				return REMOTE;
			// Fallback order: an http or https address is REMOTE, an absolute path is FILE, and
			// anything else, null included, is ASSET.
			return uri != null && uri.startsWith("/") ? FILE : ASSET;
		}
	}

	/**
	 * Shared placeholder returned by every empty() call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in)
	{
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		// Fields are read in the exact order writeToParcel writes them; a type name unknown to the
		// enum makes valueOf throw.
		type = Type.valueOf(in.readString());
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	static boolean isRemoteUri(String uri)
	{
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isRemote()
	{
		// A REMOTE or LIVE type counts even without an http address, and any http address counts
		// whatever its type.
		return type == Type.REMOTE || type == Type.LIVE || isRemoteUri(uri);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * Only remote tracks that are not live streams can be downloaded into the cache.
	 */
	public boolean isCacheable()
	{
		return isRemote() && !type.isLive();
	}

	/**
	 * The address trimmed, without a trailing slash.
	 */
	public static String normalizeUri(String uri)
	{
		String normalized = uri.trim();
		while (normalized.endsWith("/"))
			normalized = normalized.substring(0, normalized.length() - 1);
		return normalized;
	}

	/**
	 * True for two items at the same address, whatever their titles; two nulls are the same.
	 */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		if (a == b)
			return true;
		if (a == null || b == null || a.uri == null || b.uri == null)
			return false;
		// Case is ignored across the whole address, path included.
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem)o;
		return ObjectEquality.equal(uri, other.uri) && ObjectEquality.equal(title, other.title)
			&& ObjectEquality.equal(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode()
	{
		// Hashing only the address keeps equal items on equal hashes, since equals requires the
		// same address.
		return uri == null ? 0 : uri.hashCode();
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
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// The type is written by its constant name, and a null type would throw here.
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
