/*
 * Takes a single path or address as its only parameter and builds the AudioItem from the address
 * alone, with no type string. It then reads the tags through setDataSource on that same address.
 */
package com.fenviro.mohamedfouad;

/**
 * Reads the tags of a track file on the device, or at a remote address.
 */
public class LocalMetadataTask extends MetadataTask.LocalRead<String>
{
	public LocalMetadataTask(MetadataTaskListener listener)
	{
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(final String... uris)
	{
		item = new AudioItem(uris[0], "", "", AudioItem.Type.parse(null, uris[0]));
		return read(retriever -> retriever.setDataSource(uris[0]));
	}
}
