package com.jaldevio.drill;

/** Base of the dashboard screens. */
public abstract class DashboardActivity extends AndromoActivity {
}
