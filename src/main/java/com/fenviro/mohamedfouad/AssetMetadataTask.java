/*
 * Reads track tags from an asset's byte range by handing the descriptor's file, offset and length
 * to the read helper of its parent task.
 */
package com.fenviro.mohamedfouad;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets, through its file descriptor, which it
 * closes.
 */
public class AssetMetadataTask extends MetadataTask.LocalRead<AssetFileDescriptor>
{
	public AssetMetadataTask(MetadataTaskListener listener)
	{
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors)
	{
		final AssetFileDescriptor fd = descriptors[0];
		// The descriptor is closed even when reading throws; any IOException, one from closing
		// included, gives a null result.
		try (AssetFileDescriptor closing = fd)
		{
			return read(retriever -> retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
