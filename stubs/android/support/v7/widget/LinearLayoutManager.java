/*
 * Unlike the library, a scroll made before setLayoutManager is dropped rather than kept.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Stand-in for the support library's LinearLayoutManager, over the stand-in RecyclerView. */
public class LinearLayoutManager {
	RecyclerView view;

	public LinearLayoutManager(Context context) {
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (view != null) {
			for (int i = 0; i < view.getChildCount(); i++) {
				View child = view.getChildAt(i);
				if (child.getTop() >= 0 && child.getBottom() <= view.getHeight())
					return view.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}

	public void scrollToPosition(int position) {
		if (view != null)
			view.setSelection(position);
	}
}
