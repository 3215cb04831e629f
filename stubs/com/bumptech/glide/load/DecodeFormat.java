package com.bumptech.glide.load;

/** Stand-in for the image loader's decode formats. */
public enum DecodeFormat {
	PREFER_ARGB_8888
}
