/*
 * Re-exposes the generated AspectRatioImageView styleable array through a nested holder.
 */
package com.jaldevio.drill;

final class StyleableResources {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
