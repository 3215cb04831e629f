package com.jaldevio.drill;

/** Receives a lookup's result and its status changes. */
interface ResultListener {
	interface Callback {
		void onResult(ResultItem resultItem);

		void onStatus(String statusKey, int statusCode);
	}
}
