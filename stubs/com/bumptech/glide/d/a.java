package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/** Stand-in for the image loader's obfuscated configuration module type. */
public interface a {
	void a(f_2 builder);
}
