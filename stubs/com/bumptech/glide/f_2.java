package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/** Stand-in for the image loader's obfuscated builder: its decode format field g. */
public class f_2 {
	public DecodeFormat g;
}
