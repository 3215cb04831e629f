package com.jaldevio.drill;

/** The largest bitmap the hardware canvas draws, as MaxTextureSizeLinearLayout records it. */
final class TextureLimits {
	static int maxBitmapWidth;
	static int maxBitmapHeight;
}
