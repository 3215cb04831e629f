/*
 * Abstract activity base that also handles list item clicks.
 */
package com.jaldevio.drill;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
