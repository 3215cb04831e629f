/*
 * Same pairing as ActionBarListActivity, but built on the dashboard activity.
 */
package com.jaldevio.drill;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
