/*
 * Robolectric tests for several small parts of the app, each building its own objects on the
 * shared application context. The tests cover how the image view sizes itself, which canvases the
 * layout records texture limits from, and when an interstitial runs its follow-up action in each
 * display state. They also cover the receiver that keeps a paused item, the Glide module found
 * through the manifest, and time formatting. The only state carried between steps is static:
 * TextureLimits and the receiver fields of InterstitialHelperBase.
 */
package com.jaldevio.drill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * An EXACTLY spec offers the view exactly this size, so any smaller result comes from the
	 * view's own aspect-ratio rules.
	 */
	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	/** An AspectRatioImageView with these attributes showing a 100 x 50 drawable, measured in the given space. */
	private AspectRatioImageView measured(int width, int height, String... attributes) {
		// Attributes arrive as pairs of an attribute id written as a decimal string and its value,
		// so an odd count would make attributes[i + 1] run past the end.
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		for (int i = 0; i < attributes.length; i += 2)
			builder.addAttribute(Integer.parseInt(attributes[i]), attributes[i + 1]);
		AspectRatioImageView view = new AspectRatioImageView(context, builder.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		FrameLayout parent = new FrameLayout(context);
		// The id lets a relativeTo value of "@id/about_content" find this parent as the view's
		// ancestor, and its 400 x 400 layout params give the ratios something to scale.
		parent.setId(R.id.about_content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		parent.addView(view);
		view.measure(exactly(width), exactly(height));
		return view;
	}

	@Test
	public void aspectRatioImageViewMatchesWidthHeightOrBothAndHonoursItsAncestorCap() {
		String match = String.valueOf(R.attr.matchOptions);
		// With a 2:1 drawable, matching a width of 300 gives a height of 150, and the offered 999
		// is ignored.
		AspectRatioImageView width = measured(300, 999, match, "width");
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());
		// Matching a height of 100 gives a width of 200.
		assertEquals(200, measured(999, 100, match, "height").getMeasuredWidth());
		// In a 300 x 200 space, following the height would need a width of 400, so the expected
		// 300 x 150 is the size that fits in both.
		AspectRatioImageView both = measured(300, 200, match, "width|height");
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
		// The width match alone would give 150, but the test expects 100, which is 0.25 of the
		// parent's 400.
		AspectRatioImageView capped = measured(300, 999, match, "width", String.valueOf(R.attr.relativeTo), "@id/about_content",
				String.valueOf(R.attr.widthRatio), "0.5", String.valueOf(R.attr.heightRatio), "0.25");
		assertEquals(100, capped.getMeasuredHeight());
		// With no attributes, the view keeps the offered exact height.
		assertEquals(999, measured(300, 999).getMeasuredHeight());
	}

	@Test
	public void maxTextureSizeLayoutRecordsOnlyAHardwareCanvasAndDrawsOnce() {
		// Resetting the static first lets the next assertion show that a software canvas leaves it
		// untouched.
		TextureLimits.maxBitmapWidth = 0;
		MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(context, null);
		software.onDraw(new Canvas());
		assertEquals(0, TextureLimits.maxBitmapWidth);
		// Even the software draw is expected to turn off further drawing, so onDraw runs only once
		// per layout.
		assertTrue(software.willNotDraw());

		// The anonymous canvas reports hardware acceleration and limits of 4096 x 2048, which the
		// test expects copied into TextureLimits.
		new MaxTextureSizeLinearLayout(context, null).onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, TextureLimits.maxBitmapWidth);
		assertEquals(2048, TextureLimits.maxBitmapHeight);
	}

	/** An interstitial whose state and display outcome the test sets. */
	private static final class Interstitial extends InterstitialHelperBase {
		/**
		 * Returned by getState, so the test picks the branch show takes by setting a DisplayState
		 * constant here.
		 */
		int state;
		/**
		 * The result of tryDisplay, which decides whether show reports that the ad is displaying.
		 */
		boolean displays;

		@Override
		protected int getState() {
			return state;
		}

		@Override
		protected boolean canShowOn(Activity activity) {
			return true;
		}

		@Override
		protected boolean isAvailable() {
			return true;
		}

		@Override
		protected boolean tryDisplay(Activity activity) {
			return displays;
		}
	}

	@Test
	public void interstitialRunsItsActionOnceAtTheMomentItsStateCalls() {
		// The counter lives in a one-element array so that the lambda can increment it.
		int[] runs = new int[1];
		Runnable action = () -> runs[0]++;
		Interstitial ad = new Interstitial();

		// With nothing loaded, show returns false and runs the action at once: the count goes 0 ->
		// 1.
		ad.state = DisplayState.NOT_LOADED;
		assertFalse(ad.show(null, action));
		assertEquals(1, runs[0]);

		// While displaying, show returns true and holds the action back until the finish and
		// dismiss callbacks have both come (count 1 -> 2).
		ad.state = DisplayState.DISPLAYING;
		ad.displays = true;
		assertTrue(ad.show(null, action));
		assertEquals(1, runs[0]);
		ad.onFinished();
		ad.onDismissed();
		assertEquals(2, runs[0]);

		// In this state onFinished alone does not run the action; only onDismissed does (2 -> 3).
		ad.state = DisplayState.FULL_SCREEN_CONTENT_CALLBACK;
		ad.show(null, action);
		ad.onFinished();
		assertEquals(2, runs[0]);
		ad.onDismissed();
		assertEquals(3, runs[0]);

		// After the show, the action runs within show itself (3 -> 4). A null activity is enough
		// throughout because canShowOn ignores it.
		ad.state = DisplayState.AFTER_SHOW;
		ad.show(null, action);
		assertEquals(4, runs[0]);
	}

	private void sendPaused(AudioItem item) {
		context.sendBroadcast(new Intent("com.jaldevio.drill.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.jaldevio.drill.extra.STATE", "Paused").putExtra("com.jaldevio.drill.extra.CURRENT_ITEM", item));
		// Idling the main looper delivers the broadcast to any registered receiver before this
		// method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void interstitialReceiverKeepsTheFirstPausedItem() {
		AudioItem first = new AudioItem("One", "", "one.wav", AudioItem.TrackType.ASSET);
		// Only while awaitingItem is set does the receiver take an item from a paused broadcast.
		InterstitialHelperBase.awaitingItem = true;
		InterstitialHelperBase.registerStateReceiver(context);
		// A second registration must not add another receiver, which the check for exactly one
		// confirms.
		InterstitialHelperBase.registerStateReceiver(context);
		assertEquals(1, shadowOf(context).getRegisteredReceivers().size());
		sendPaused(first);
		// The first paused broadcast clears awaitingItem, so this second item is dropped and
		// currentItem stays the first.
		sendPaused(new AudioItem("Two", "", "two.wav", AudioItem.TrackType.ASSET));
		assertEquals(first, InterstitialHelperBase.currentItem);
		assertFalse(InterstitialHelperBase.awaitingItem);
		InterstitialHelperBase.unregisterStateReceiver(context);
		assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void glideConfigurationPrefersArgb8888() {
		// ManifestParser builds the GlideModule classes named in the manifest's meta-data, and the
		// test expects exactly one.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		DecodeFormat[] chosen = new DecodeFormat[1];
		// The builder subclass records the format that applyOptions passes in, and still hands it
		// on to the real setter.
		modules.get(0).applyOptions(context, new GlideBuilder(context) {
			@Override
			public GlideBuilder setDecodeFormat(DecodeFormat format) {
				chosen[0] = format;
				return super.setDecodeFormat(format);
			}
		});
		assertSame(DecodeFormat.PREFER_ARGB_8888, chosen[0]);
	}

	@Test
	public void timesShowMinutesAndSecondsThenHours() {
		// 999 ms shows as "0:00", so any part of a second is dropped. 65000 ms is 1 min 5 s,
		// giving "1:05", and 3725000 ms is 1 h 2 min 5 s, giving "1:02:05", where the minutes gain
		// a leading zero once hours appear.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}
}
