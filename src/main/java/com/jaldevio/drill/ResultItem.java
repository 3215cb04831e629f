package com.jaldevio.drill;

/** The result of a lookup. */
interface ResultItem {
}
