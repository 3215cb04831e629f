package com.squareup.a;

/** Stand-in for an obfuscated library singleton the application touches at start-up: its instance field a. */
public class a {
	public static final a a = new a();
}
