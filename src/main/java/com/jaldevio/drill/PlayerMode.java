package com.jaldevio.drill;

/** How remote tracks are played. */
enum PlayerMode {
	STREAM
}
