package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog builder under its obfuscated names; it builds a
 * framework AlertDialog.
 */
public class AlertDialog {

	/** The builder's parameters: a the context, f the title, k and l the negative button. */
	public static class AlertParams {
		public final Context a;
		public CharSequence f;
		public CharSequence k;
		public DialogInterface.OnClickListener l;
		CharSequence message;
		View view;
		DialogInterface.OnClickListener okListener;
		DialogInterface.OnCancelListener cancelListener;

		AlertParams(Context context) {
			a = context;
		}
	}

	public static class Builder {
		public final AlertParams a;

		public Builder(Context context) {
			a = new AlertParams(context);
		}

		public Builder a(View view) {
			a.view = view;
			return this;
		}

		/** The OK button. */
		public Builder a(DialogInterface.OnClickListener listener) {
			a.okListener = listener;
			return this;
		}

		public Builder b(CharSequence message) {
			a.message = message;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			a.cancelListener = listener;
			return this;
		}

		/** Creates the dialog. */
		public android.app.AlertDialog a() {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a.a)
					.setTitle(a.f)
					.setMessage(a.message)
					.setView(a.view)
					.setPositiveButton(android.R.string.ok, a.okListener)
					.setOnCancelListener(a.cancelListener);
			if (a.k != null)
				builder.setNegativeButton(a.k, a.l);
			return builder.create();
		}
	}
}
