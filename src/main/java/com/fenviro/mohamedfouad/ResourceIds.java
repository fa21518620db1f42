/*
 * Gives the generated styleable array for AspectRatioImageView a package-private name. Neither
 * class can be instantiated.
 */
package com.fenviro.mohamedfouad;

/**
 * Resource ids that the views read by name.
 */
final class ResourceIds
{
	private ResourceIds()
	{
	}

	static final class Styleables
	{
		private Styleables()
		{
		}

		/** aspectFit, heightRatio, relativeTo, widthRatio: indices 0 to 3. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
