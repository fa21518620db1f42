package com.fenviro.mohamedfouad;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(final f_2 builder)
	{
		// ARGB_8888 keeps full colour quality at a higher memory cost than 16-bit formats.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
