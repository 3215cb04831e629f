/*
 * Shows one playlist of tracks and controls a separately running audio service, plus a cache
 * service that keeps records of downloaded files. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio199564_PlaylistManager, which answers through broadcasts; each result is merged into the
 * service's playlist so the service keeps its current track. onStart binds both services and
 * registers three receivers, and onStop undoes all of this, so bindings and receivers exist only
 * between those calls. Controls, the seek bar and the context menu send intents to the service
 * when it is playing this playlist, and otherwise only move the activity's own cursor. Track
 * details come from background tasks shown through two managed dialogs, and ringtone, notification
 * and alarm sounds are set only after write-settings and storage access are granted.
 */
package com.jaldevio.drill;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Audio199564 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/** Helper used to determine if the parent activity is reachable. */
	private static AndromoActivity.ReachabilityHelper reachabilityHelper = new AndromoActivity.ReachabilityHelper();
	/** Color used for "on" indicators. */
	private int accentColor = 0xDFFFFFFF;
	/** Color used for "off" indicators. */
	private int iconColor = 0xDFFFFFFF;
	/** Background color of the music controls. */
	private int toolbarColor;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, not in onStop, so it can still
	 * point at the service after unbinding.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or the unbind
	 * in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued and cleared on unbind in onStop, so onStart does not bind a second
	 * time while a connection is still pending.
	 */
	private boolean serviceStartRequested = false;
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceRef, a weak reference; get() gives the
			// live service instance.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// The seek bar and buttons are drawn as soon as the service is known, before any
			// broadcast arrives.
			refreshSeekBar();
			// A service that is already paused shows the blinking time at once, since no
			// STATE_CHANGED broadcast will arrive for that state.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();

			// A service with no playlist is given this one without starting playback; a service
			// already on the same list keeps it, and the activity adopts the service's instance so
			// both share one current index and state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// sync activity to service
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					// The adapter must show the adopted instance too, or list highlights would
					// follow the discarded copy.
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators follow the stored preferences, not the service, so they match what
			// getShuffleMode and getRepeatMode return.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Gives the cache service this screen's cache file, then starts a CacheSyncTask to reconcile
	 * its records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			// The cache service holds one loaded file. With none loaded this file is loaded; with
			// a different file loaded, that file is saved first and this one recorded as pending;
			// with this file already loaded, any pending name is cleared.
			String cacheFile = "Audio199564_cache.dat";
			if (cacheFile.length() > 0) {
				if (audioCacheService.currentFileName == null ||
						audioCacheService.currentFileName.length() == 0) {
					audioCacheService.loadCacheFromFile(cacheFile);
				} else {
					if (!cacheFile.equals(audioCacheService.currentFileName)) {
						audioCacheService.pendingFileName = cacheFile;
						audioCacheService.saveCacheToFile(audioCacheService.currentFileName);
					} else {
						audioCacheService.pendingFileName = "";
					}
				}
			}
			// The task reads audioCacheService, so it starts only after the bind completes; onStop
			// cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio199564.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// pendingPlayback is dropped with the connection.
			pendingPlayback = null;
		}
	};
	private boolean retainingInstance;
	/**
	 * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
	 * it is set.
	 */
	private boolean needRefresh;
	private boolean refreshPending;
	private boolean playlistExpandable;
	/**
	 * Each tick flips the current-time text between visible and invisible; startBlink and
	 * stopBlink post and remove the tick on the timer's own handler.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu shows
	 * the spinner then and clears it.
	 */
	private boolean progressPending;
	/**
	 * Each flag gates both the context menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
	/** AsyncTask for getting track information */
	private TrackInfoTask trackInfoTask;
	private Playlist playlist;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here from
	 * task callbacks touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	/** Display rotation when the activity was created. */
	private int lastRotation = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;
	private CacheStore pendingPlayback;
	/**
	 * True while dialog 2, the track info dialog, is up; saved across recreation, and when set
	 * onCreate reloads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog: filled by showTrackInfo or FileTrackInfoTaskCallback,
	 * read by onPrepareDialog and written to the saved state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** Compared against a stream's URI to decide whether its track info is fetched again. */
	volatile String lastTrackInfoKey;
	/**
	 * Track whose info is being fetched: set before dialog 3 is shown, cleared when a result,
	 * error or cancel arrives, and saved so a recreated activity knows a lookup was running.
	 */
	AudioItem pendingTrackItem;
	private Toast toast = null;
	/** Position of this activity in the list of activity classes. */
	int activityIndex = -1;

	/**
	 * Builds share text: the title, then whichever of album, artist and year are non-empty in
	 * parentheses, then the URI for URL items. Title "Intro", no album, artist "Band", year "2001"
	 * gives "Intro (Band, 2001)". A track with no title gives its URI alone and a null item gives
	 * an empty string; every result is formatted through R.string.listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			desc = item.title;

			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasAlbum || hasArtist || hasYear) {
				desc += " (";
				if (hasAlbum) {
					desc += album;
					if (hasArtist) desc += ", " + artist;
					if (hasYear) desc += ", " + year;
				} else if (hasArtist) {
					desc += artist;
					if (hasYear) desc += ", " + year;
				} else if (hasYear) {
					desc += year;
				}
				desc += ")";
			}

			// URL items carry their address, separated by one space, after the description.
			if (item.isUrl()) {
				if (desc.length() > 0)
					desc += " ";
				desc += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			desc = item.uri;
		}

		return getString(R.string.listening_to, desc);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same array onCreate scans to set activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Builds the controls, finds this screen's place in the activity list, restores saved
	 * track-info and menu state, then either starts an asynchronous playlist load or builds the
	 * playlist from resources at once. Binding to the services is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio199564_activity_title);
		
		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// With NO_ID the inflated root keeps the id its own layout declares instead of taking the
		// stub's.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Every transport and mode control reports to onClick; a control missing from the layout
		// is skipped.
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) { prev.setOnClickListener(this); }
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) { next.setOnClickListener(this); }
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) { shuffle.setOnClickListener(this); }
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) { repeat.setOnClickListener(this); }

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Get this activity's position in our list of activities
		if (activityIndex == -1) {
			// Entries are class names relative to the package. With package com.jaldevio.drill,
			// the entry "Audio199564" matches this class. activityIndex stays -1 when no entry
			// matches.
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String ourClassName = this.getClass().getName();
			String expectedClassName = getPackageName() + ".";
			int count = activityClasses.length;
			int position = -1;
			for (int i = 0; i < count; i++) {
				if (ourClassName.equals(expectedClassName + activityClasses[i])) {
					position = i;
					break;
				}
			}
			activityIndex = position;
		}

		// True when the saved state shows a lookup was in progress; it makes the load below ignore
		// age like a showing dialog does.
		boolean wasGettingTrackInfo = false;
		// Reads back every key onSaveInstanceState writes; the key names in both places must stay
		// identical.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoKey = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				wasGettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text goes back on screen before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// When the manager is not already loading, this screen starts its own load for an
		// expandable list or builds the list directly; otherwise it waits for the manager's
		// broadcast instead of starting a second load.
		if (!Audio199564_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefresh = true;
				// Load without a maximum age if the track info dialog was showing
				// or being prepared.
				long maxage = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || wasGettingTrackInfo)
					maxage = 0L;
				startPlaylistLoad(maxage);
			} else {
				// Load the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio199564/playlist_673838_667721_199564";
				builder.loadMode = Playlist.PlaylistBuilder.LoadMode.RESOURCES;

				Resources res = getResources();
				builder.setTracks(
					res.getStringArray(R.array.Audio199564_track_files),
					res.getStringArray(R.array.Audio199564_track_titles),
					res.getStringArray(R.array.Audio199564_track_descriptions),
					res.getStringArray(R.array.Audio199564_track_types)
				);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from the stored preferences, not from saved instance
				// state.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// A fresh start recomputes expandability; after recreation the restored values are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefresh = playlistExpandable;
			}
			// A running expansion gets its spinner back; if the menu is not built yet,
			// progressPending defers it.
			if (Audio199564_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Volume buttons change media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdGate.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation at creation time, kept in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		// -1 tells applyColorTheme to take the accent from the toolbar theme; onToolbarSwatchReady
		// later repaints with the swatch color.
		applyColorTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		// A color of -1 means no swatch, so the controls keep their background; the accent is
		// applied either way, and -1 there also falls back to the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(accentColor);
	}

	/**
	 * Sets accentColor (the theme's control color when given -1, otherwise the argument) and
	 * iconColor, the theme's inactive variant of it, then tints the controls. Play, pause, prev,
	 * next and the time and title texts take the accent; the shuffle and repeat indicators take
	 * iconColor until updateShuffleIcon or updateRepeatIcon switch them on.
	 */
	private void applyColorTheme(int accentColor) {
		if (accentColor == -1) {
			int currentColorTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
			if (currentColorTheme != 0) {
				this.accentColor = ThemeUtils.getControlColor(
					ThemeUtils.obtainTheme(this, currentColorTheme));
			}
		} else {
			this.accentColor = accentColor;
		}

		// Without a toolbar theme the off color equals the accent, so the indicators look the same
		// on and off.
		iconColor = this.accentColor;
		int currentColorTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
		if (currentColorTheme != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, currentColorTheme), this.accentColor);
		}

		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null) { img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) { img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
		TextView txt = (TextView)findViewById(R.id.track_title);
		if (txt != null) { txt.setTextColor(this.accentColor); }
		txt = (TextView)findViewById(R.id.time_current);
		if (txt != null) { txt.setTextColor(this.accentColor); }
		img = (ImageView)findViewById(R.id.prev);
		if (img != null) { img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
		img = (ImageView)findViewById(R.id.next);
		if (img != null) { img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null) { img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null) { img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
		txt = (TextView)findViewById(R.id.time_total);
		if (txt != null) { txt.setTextColor(this.accentColor); }
	}

	/**
	 * Seeds the manager with a playlist built without tracks that carries the name, source and
	 * modes, then asks it to fill that list from the four resource arrays and save it to
	 * Audio199564_playlist.json. The seed is stored before startService so the manager finds it.
	 * The spinner shown here is hidden by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.jaldevio.drill.Audio199564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio199564_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio199564/playlist_673838_667721_199564";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio199564_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILES_RES_ID", R.array.Audio199564_track_files);
		i.putExtra("com.jaldevio.drill.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio199564_track_titles);
		i.putExtra("com.jaldevio.drill.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio199564_track_descriptions);
		i.putExtra("com.jaldevio.drill.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio199564_track_types);
		i.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME", "Audio199564_playlist.json");
		i.putExtra("com.jaldevio.drill.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);
		showProgressIndicator();
	}

	/**
	 * Asks the manager to read Audio199564_playlist.json with maxage as its MAX_AGE_MILLISECS; the
	 * answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxage) {
		Intent i = new Intent("com.jaldevio.drill.Audio199564.PlaylistManager.action.LOAD", null, this, Audio199564_PlaylistManager.class);
		i.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME", "Audio199564_playlist.json");
		i.putExtra("com.jaldevio.drill.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(i);
	}

	private void savePlaylist() {
		Intent i = new Intent("com.jaldevio.drill.Audio199564.PlaylistManager.action.SAVE", null, this, Audio199564_PlaylistManager.class);
		i.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME", "Audio199564_playlist.json");
		// The manager takes the playlist from its static slot, so it is set before the SAVE intent
		// goes out.
		Audio199564_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * False when the service reference is null, when there is no playlist, or when isSameAs says
	 * the service holds a different list; most transport, seek bar and receiver code checks this
	 * before touching the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean hasChanged(String key) {
		// a null key never counts as changed
		return key != null && !key.equals(lastTrackInfoKey);
	}

	/**
	 * Binds the playback service with a START action and player type 0, binds the cache service,
	 * registers the three receivers, then redraws the seek bar from whatever service reference is
	 * still held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.jaldevio.drill.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jaldevio.drill.extra.PLAYER_TYPE", 0);
			bindService(
				intent,
				playbackConnection,
				Context.BIND_AUTO_CREATE
			);
		}
		// The cache service is bound with a plain intent; its connection then starts the cache
		// sync.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// it, which keeps registration and unregistration paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jaldevio.drill.broadcast.STATE_CHANGED");
			filter.addAction("com.jaldevio.drill.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jaldevio.drill.broadcast.POSITION_CHANGED");
			filter.addAction("com.jaldevio.drill.broadcast.TRACK_CHANGED");
			filter.addAction("com.jaldevio.drill.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jaldevio.drill.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jaldevio.drill.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			setRingtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistManagerReceiver, filter);
		}

		refreshSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background an expandable list follows the manager's last recorded
		// status: EXPANDED expands again, SAVED reloads with a one-day age limit, and any other
		// status leaves the list alone.
		if (playlistExpandable) {
			AdGate.reset();
			PlaylistStatus status = Audio199564_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		// Scroll position and the playlist cursor are saved each time the screen leaves the
		// foreground.
		super.onPause();
		saveViewState();
		retainingInstance = false;
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache sync, unbinds both services, unregisters the receivers, stops blinking and drops
	 * cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio199564_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Clearing serviceStartRequested lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// A posted blink tick would outlive this screen; onServiceConnected blinks again when the
		// next start finds the service paused.
		stopBlink();

		// Dropping these views makes setTrackTitle and refreshSeekBar look them up again on
		// return.
		trackTitleView = null;
		seekBar = null;

		// A spinner left over from an unfinished expansion is removed; onCreate shows it again if
		// the manager is still expanding.
		hideProgressIndicator();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track info lookup and drops the service reference that onStop leaves
		// in place.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Writes everything onCreate reads back. The dialog's scroll offset is taken from the live
	 * view only while the info dialog is showing; otherwise no offset is written and onCreate
	 * reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoKey);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Share is promoted to an always-visible action. The refresh item stays only while needRefresh
	 * is set, and keeping it in refreshMenuItem lets showProgressIndicator reach it; a spinner
	 * requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs on each menu open and checks the submenu entries that match the stored shuffle and
		// repeat modes, so changes made with the indicator buttons appear here.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeSubmenu = shuffleMode.getSubMenu();
			if (shuffleModeSubmenu != null) {
				Playlist.ShuffleMode prefShuffleMode = getShuffleMode();
				MenuItem mode;
				if (prefShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = shuffleModeSubmenu.findItem(R.id.shuffle_mode_off);
				} else {
					mode = shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);
				}

				if (mode != null) mode.setChecked(true);
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeSubmenu = repeatMode.getSubMenu();
			if (repeatModeSubmenu != null) {
				Playlist.RepeatMode prefRepeatMode = getRepeatMode();
				int id;
				switch (prefRepeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem mode = repeatModeSubmenu.findItem(id);

				if (mode != null) mode.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items apply the mode yet return not handled, so the superclass also sees them;
		// repeat items fall through to the superclass only when there is no playlist, and then the
		// mode is not changed.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				saveViewState();
				expandPlaylist();
				break;
			case R.id.share:
				// Prefers the service's now-playing text when it is prepared, skipping the
				// no_track text, and appends the stream URI; without a prepared service it
				// describes the playlist's current track; with neither it names this screen.
				String listeningTo = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					listeningTo = describeTrack(currentItem);
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(
						R.string.listening_to,
						ActivityNames.getTitle(this, activityIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;

		int id = v.getId();
		// Play hands the activity's playlist to the service and starts its current index, or index
		// 0 when there is no playlist, with retryCount reset to 0.
		if        (id == R.id.play        ) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent nowPlayingIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				nowPlayingIntent.putExtra("com.jaldevio.drill.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				nowPlayingIntent.putExtra("com.jaldevio.drill.extra.PLAYER_TYPE", 0);
				startService(nowPlayingIntent);
			}
		} else if (id == R.id.pause       ) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop        ) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev        ) {
			// Double-check that the player is still playing the playlist
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				// When the service plays another list, prev and next only move this playlist's
				// cursor and redraw the list; nothing is played.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter listAdapter = playlistView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next        ) {
			// Double-check that the player is still playing the playlist
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = playlistView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
			// toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced with a
			// toast.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, when there is a
	 * playlist, its player state name and current index in this activity's own preferences file;
	 * refreshPlaylistView scrolls back to listIndex. commit writes synchronously.
	 */
	private void saveViewState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				// No completely visible item
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", position);
					if (playlist != null) {
						// Save the player's state
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the same adapter
	 * instance persists.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				// No adapter yet, so create one
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			} else {
				// The adapter exists, update its playlist
				((PlaylistAdapter)playlistView.getAdapter()).setPlaylist(playlist);
			}

			// Restore the list's scroll position, if possible
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(position);
			}

			// Starts the first track only when the service is stopped, or paused on a different
			// playlist; the flag is cleared either way.
			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Moves the playlist cursor to index, then asks the service to play that index, but only when
	 * the adapter resolves an item there and the service reference exists. The play intent doubles
	 * as the bind intent when no connection exists.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem item = null;
		PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
		if (listAdapter != null) {
			item = listAdapter.playlist != null ? listAdapter.playlist.getItem(index) : null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jaldevio.drill.extra.TRACK_INDEX", index);
			startService(intent);
			
			// With the title view nulled, refreshSeekBar fetches the new track's text from the
			// service.
			trackTitleView = null;
			
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	@Override
	public void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if (index >= 0)
			playTrack(index);
	}
	
	@Override
	public void populateContextMenu(ContextMenu menu, int index) {
		// Each item's id is the track index and its group id is the action. onContextItemSelected
		// reads them back that way.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check
			// setRingtoneFromItem makes for ringtones.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(PERMISSION_REQUEST_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(PERMISSION_REQUEST_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 14:
					playTrack(index);
					break;
				case 15:
					playTrack(index);
					break;
				case 16:
					if (audioService != null &&
							playlist != null
							) {
						boolean trackChanged = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							trackChanged = true;
						}
						if (trackChanged) {
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null &&
							playlist != null
							) {
						boolean trackChanged = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							trackChanged = true;
						}
						if (trackChanged) {
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Restart: for the service's current track it seeks to 0 and resets the cached
				// progress; for any other track only the cached progress for its URI is reset,
				// when the cache service is bound. The list redraws if either happened.
				case 18:
					if (audioService != null &&
							playlist != null
							) {
						boolean trackChanged = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							trackChanged = true;
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(
									playlist.getItemUri(index), 0);
							}
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(
									playlist.getItemUri(index), 0);
								trackChanged = true;
							}
						}
						if (trackChanged) {
							RecyclerView.Adapter listAdapter = playlistView.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Showing dialog 3 runs onPrepareDialog, which starts the lookup for
				// pendingTrackItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String listeningTo = describeTrack(track);

								if (listeningTo.length() == 0) {
									listeningTo = getString(
										R.string.listening_to,
										ActivityNames.getTitle(this, activityIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				// Sound actions need write-settings access first, then storage permission; each
				// step records the request code and index so the flow can resume when the system
				// answers.
				case PERMISSION_REQUEST_SET_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
						}
					}
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case PERMISSION_REQUEST_SET_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
						}
					}
					break;
				// Without the cache service bound the download goes out as an intent instead; live
				// streams and non-downloadable items are skipped. This group autoplays after
				// download, the next one does not.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true);
							} else {
								Intent downloadIntent = new Intent(
									"com.jaldevio.drill.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.jaldevio.drill.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.jaldevio.drill.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent(
									"com.jaldevio.drill.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.jaldevio.drill.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.jaldevio.drill.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// A cancel goes to the file downloader only while the cache reports the URI as
				// DOWNLOADING.
				case 13:
					if (playlist != null &&
							audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
								CacheItem.CacheState state = audioCacheService.getItemStatus(uri);
								if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
									Intent cancelIntent = new Intent(
										"com.jaldevio.drill.FileDownloader.action.CANCEL",
										null,
										audioCacheService.getApplicationContext(),
										FileDownloader.class);
									cancelIntent.putExtra("com.jaldevio.drill.extra.FROM_URI", uri);
									audioCacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				// Deletes the cached copy directly when the cache service is bound, otherwise
				// through a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent(
									"com.jaldevio.drill.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								deleteIntent.putExtra("com.jaldevio.drill.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
	
		return handled;
	}

	void hideTrackInfoMenu() {
		closeContextMenu();
	}

	void hideTrackInfoProgress() {
		// Clears the lookup state without touching dialogs.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void updateTrackInfoDialogContents() {
		// The next track info dialog opens scrolled to the top.
		trackInfoScrollY = 0;
	}

	/** A lookup's result: a stream's status shows as such, any other result as the item alone. */
	void showTrackInfo(AudioItem item, ResultItem resultItem) {
		showTrackInfo(item, resultItem instanceof ShoutcastStatus ? (ShoutcastStatus) resultItem : null);
	}

	/**
	 * Switches dialogs on the main thread through handler: removes the progress dialog, fills the
	 * fields and shows dialog 2. A status other than ShoutcastStatus.empty(), compared by
	 * reference, adds the stream's song title and a block of listener counts and bitrate.
	 */
	private void showTrackInfo(AudioItem item, ShoutcastStatus shoutcastStatus) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);

					String newline =
						System.getProperty("line.separator");
					if (shoutcastStatus != null &&
							shoutcastStatus != ShoutcastStatus.empty()) {
						String title = shoutcastStatus.getSongTitle();
						// With item title "Radio" and song "Tune", trackInfoTitle is "Radio", two
						// separators, then "Tune"; an empty song title leaves just "Radio".
						if (title.length() > 0) {
							trackInfoTitle = item.title + newline +
								newline + title;
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
							((shoutcastStatus.online != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + newline +
							getString(R.string.metadata_current_listeners,
								shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners,
								shoutcastStatus.peakListeners) + newline +
							getString(R.string.metadata_max_listeners,
								shoutcastStatus.maxListeners) + newline +
							getString(R.string.metadata_bitrate,
								shoutcastStatus.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						// A stream with no status is not fetched again while it is the last key.
						lastTrackInfoKey = item.uri;
					}
					// Stream results carry no artist, album or year, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Holds the activity weakly, so a lookup that outlives the screen does not keep it reachable;
	 * if it has been collected, the result is dropped.
	 */
	private static class UrlTrackInfoTaskCallback implements UrlTrackInfoTask.TaskCallback {
		final WeakReference<Audio199564> targetWeakRef;
		final AudioItem audioItem;
		
		public UrlTrackInfoTaskCallback(Audio199564 target, AudioItem audioItem) {
			targetWeakRef = new WeakReference<Audio199564>(target);
			this.audioItem = audioItem;
		}

		public final void onCompleted(String html, ShoutcastStatus shoutcastStatus) {
			Audio199564 target = targetWeakRef.get();
			if (target != null) {
				target.showTrackInfo(audioItem, shoutcastStatus);
			}
		}

		public final void onStatusUpdate(String status) {
		}
	}

	/**
	 * Same weak-reference pattern for local files and assets. Null tags become empty strings so
	 * onPrepareDialog hides those sections, and the description is blanked.
	 */
	private static class FileTrackInfoTaskCallback implements FileTrackInfoTask.TaskCallback {
		final WeakReference<Audio199564> targetWeakRef;
		final AudioItem audioItem;

		public FileTrackInfoTaskCallback(Audio199564 target, AudioItem audioItem) {
			targetWeakRef = new WeakReference<Audio199564>(target);
			this.audioItem = audioItem;
		}

		public final void onCompleted(String title, String artist, String album, String year) {
			final Audio199564 target = targetWeakRef.get();
			if (target != null) {
				// Cleared immediately, before the dialog switch that is posted to the main thread.
				target.trackInfoTask = null;
				target.pendingTrackItem = null;

				if (target.handler != null) {
					target.handler.post(new Runnable() {
						public final void run() {
							target.removeDialog(3);

							target.trackInfoTitle = title != null ? title : "";
							target.trackInfoShoutcast = "";
							target.trackInfoArtist = artist != null ? artist : "";
							target.trackInfoAlbum = album != null ? album : "";
							target.trackInfoYear = year != null ? year : "";
							target.trackInfoDescription = "";
							target.trackInfoScrollY = 0;

							target.showingTrackInfo = true;
							target.showDialog(2);
						}
					});
				}
			}
		}

		public final void onStatusUpdate(String status) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)    {
		Dialog dialog;
		switch(id) {
		case 2:
			trackInfoView = LayoutInflater.from(Audio199564.this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(Audio199564.this);
			builder.a.f = builder.a.a.getText(R.string.track_info_dialog_title);
			dialog = builder
				.a(trackInfoView)
				.a(new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog2, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog2) {
						showingTrackInfo = false;
					}
				})
				.a();
			break;
		case 3:
			ProgressDialog progressDlg = new ProgressDialog(Audio199564.this);
			dialog = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog2) {
					// A cancel after the result arrived finds no task and leaves dialogs as they
					// are.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return(dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)    {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (txt != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						txt.setText(trackInfoTitle);
					} else {
						txt.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (txt != null) {
						txt.setText(trackInfoArtist);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (txt != null) { txt.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				txt = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (txt != null) {
						txt.setText(trackInfoAlbum);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (txt != null) { txt.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				txt = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (txt != null) {
						txt.setText(trackInfoYear);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (txt != null) { txt.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (txt != null) {
						txt.setText(trackInfoShoutcast);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (txt != null) { txt.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				txt = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (txt != null) {
						txt.setText(trackInfoDescription);
						txt.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the restored offset is applied after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (txt != null) { txt.setVisibility(View.GONE); }
				}
			}
		} else if (id == 3) {
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams are queried over the network only when their URI differs from
				// lastTrackInfoKey; otherwise the dialog is shown at once without a status.
				if (audioItem.trackType.isLiveStream()) {
					if (hasChanged(audioItem.uri)) {
						UrlTrackInfoTask.TaskCallback taskCallback = new UrlTrackInfoTaskCallback(Audio199564.this, audioItem);
						UrlTrackInfoTask getTrackInfoTask = new UrlTrackInfoTask(taskCallback);
						trackInfoTask = getTrackInfoTask;
						getTrackInfoTask.execute(audioItem.uri);
					} else {
						// If the content of the metadata has not changed, just show the
						// same information again.
						showTrackInfo(audioItem, ShoutcastStatus.empty());
					}
				} else {
					FileTrackInfoTask.TaskCallback taskCallback = new FileTrackInfoTaskCallback(Audio199564.this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask getTrackInfoTask = new AssetTrackInfoTask(taskCallback);
						trackInfoTask = getTrackInfoTask;

						// Assets are opened relative to the playlist's folder: uri "a.mp3" with
						// folder "audio" opens "audio/a.mp3"; a null or empty folder uses the uri
						// alone.
						try {
							String assetName = audioItem.uri;
							String folderName = playlist.folder;
							if (folderName != null && !"".equals(folderName))
								assetName = folderName + "/" + assetName;

							AssetManager am = Audio199564.this.getAssets();
							AssetFileDescriptor afd = am.openFd(assetName);

							getTrackInfoTask.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										Toast.makeText(Audio199564.this, R.string.error_adding_track, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else {
						// Other tracks are read by a FileTrackInfoTask given the item's uri.
						FileTrackInfoTask getTrackInfoTask = new FileTrackInfoTask(taskCallback);
						trackInfoTask = getTrackInfoTask;
						getTrackInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				// No pending item, as after a cancel, gives only an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							Toast.makeText(Audio199564.this, R.string.error_adding_track, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the named preferences file that setRepeatMode writes, defaulting to
	 * OFF; the playlist, service and OFF fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences settings =
			getSharedPreferences("com.jaldevio.drill.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(
				settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Applies the mode to the service and the playlist, repaints the indicator, persists the mode
	 * and toasts the message unless it is null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		
		SharedPreferences settings =
			getSharedPreferences("com.jaldevio.drill.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("REPEAT_MODE", mode.name());
				settingsEditor.commit();
			}
		}
		
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}
	
	/**
	 * OFF shows the plain repeat drawable in iconColor; ONE_TRACK switches to the repeat-one
	 * drawable and ALL_TRACKS keeps the plain one, both ending in accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Same pattern as getRepeatMode with the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences settings =
			getSharedPreferences("com.jaldevio.drill.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(
				settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Entering SHUFFLE reshuffles the activity's list, then gives the service's list a copy of
	 * that order when the sizes allow, so both walk tracks in the same order. With 10 shuffled
	 * entries and 10 service items the order is copied; with 12 service items the service shuffles
	 * on its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleOrderCopied = false;
				// Determine if the playlists' shuffle orders can be synchronized
				if (playlist != null &&
						playlist.shuffleOrder != null &&
						(servicePlaylist.items == null ||
						servicePlaylist.items.size() == 0 ||
						playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					// Give the service's playlist a copy of the activity's shuffle order
					servicePlaylist.shuffleOrder =
						new ArrayList<>(playlist.shuffleOrder);
					shuffleOrderCopied = true;
				}
				if (!shuffleOrderCopied) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		
		SharedPreferences settings =
			getSharedPreferences("com.jaldevio.drill.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("PLAYLIST_MODE", mode.name());
				settingsEditor.commit();
			}
		}
		
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}
	
	/**
	 * SHUFFLE only recolors to the accent, leaving whichever drawable is current.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText keeps the text even when the view is missing, so it can be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Looks up the seek bar afresh each time. It is enabled only while the service plays this
	 * playlist; once the track is prepared it gets the duration as its maximum, the position, both
	 * time labels and the once-a-second updater when playing.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null &&
					isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				boolean prepared = audioService.isPrepared();

				if (prepared) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// A position or duration of -1 shows as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// Update the seek bar if the audio is playing
					if (audioService.isPlaying()) {
						// progressUpdater posts itself again every 1000 ms until playback stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each refresh. Only user drags seek, and only
				// while the service still plays this playlist, but the time label follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Double-check that the player is still playing the playlist
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					public final void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause; playback of another playlist counts as not playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Without a refresh item there is nothing to change yet, so progressPending records the
	 * request and onCreateOptionsMenu repeats it.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.b(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideProgressIndicator() {
		// Removing the action view restores the plain refresh item.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * One Toast, created on first use, is reused for every message and only its text changes.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio199564.this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * The three request codes double as context-menu group ids, so one number names the sound type
	 * from menu click through to the permission result.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * -1 in either field means no sound request is in progress.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestItem = -1;
	
	/**
	 * Records the request so the permission result can finish it. With storage permission already
	 * granted the sound is set at once and the pair cleared; otherwise the system prompt is shown,
	 * preceded by an explanation when Android says one is due, and declining that explanation
	 * clears the pair.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRequestItem = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									// Request permission
									ActivityCompat.requestPermissions(
										Audio199564.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
									break;
								default:
									// Clear pending track index and request code
									pendingRequestCode = -1;
									pendingRequestItem = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface d) {
							// Clear pending track index and request code
							pendingRequestCode = -1;
							pendingRequestItem = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
				);
			}
		} else {
			switch (requestCode) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM_SOUND:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clear pending track index and request code
			pendingRequestCode = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * Explains the need, then opens the system settings screen for this package; onActivityResult
	 * resumes or abandons the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingRequestItem = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.jaldevio.drill"));
							startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestItem = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					// Clear pending track index and request code
					pendingRequestCode = -1;
					pendingRequestItem = -1;
				}
			}
		);
	}

	/**
	 * Shared confirm dialog for the permission flows, with onClick and onCancel as its handlers.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Audio199564.this)
				.b(message)
				.a(onClick);
		// Cancel button
		builder.a.k = builder.a.a.getText(android.R.string.cancel);
		builder.a.l = onClick;
		builder.setOnCancelListener(onCancel)
				.a()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestItem = -1;
	}

	private boolean canWriteSettings() {
		// Before Android M the permission is granted at install time, so it counts as available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings return is handled here; when access is now granted the stored
		// request moves on to the storage step.
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestItem != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestItem);
				}
			} else {
				// Clear pending track index and request code
				pendingRequestCode = -1;
				pendingRequestItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Hands one track to SetRingtoneService, after checks in order: external storage mounted, a
	 * playlist, a valid index, not a live stream, and telephony for ringtones. Each failed check
	 * shows a toast naming the sound type.
	 */
	private void setRingtoneFromItem(int index, final int type) {
		final String sdState = android.os.Environment.getExternalStorageState();
		if (sdState == null || !sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			Toast.makeText(Audio199564.this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					Toast.makeText(Audio199564.this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio199564.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.jaldevio.drill.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.jaldevio.drill.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.jaldevio.drill.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(Audio199564.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio199564.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types setRingtoneFromItem receives; any other value
	 * throws.
	 */
	private String typeLabel(int type) {
		String retVal = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				retVal = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				retVal = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				retVal = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return retVal;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keeps the seek bar and time label in step while playing; it stops reposting itself once
	 * isPlaying is false, and refreshSeekBar restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}

		}
	};

	/**
	 * running keeps a second call from posting another tick while one is pending.
	 */
	private void startBlink() {
		if (blinkTimer != null && !blinkTimer.running) {
			blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
			blinkTimer.running = true;
		}
	}

	/**
	 * Leaves the time visible after stopping; it does nothing until currentTimeView has been
	 * looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.tick);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist the new one is handed over directly; otherwise the service's
		// track is carried into it first.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.refreshState();
				boolean samePlaylist;
				// The activity's list counts as the service's when it is the same instance or
				// every listed field matches; a null playlist never matches.
				if (playlist == servicePlaylist) {
					samePlaylist = true;
				} else if (playlist instanceof Playlist) {
					samePlaylist =
						ObjectUtils.equal(servicePlaylist.name, playlist.name) &&
						ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName) &&
						ObjectUtils.equal(servicePlaylist.source, playlist.source) &&
						ObjectUtils.equal(servicePlaylist.folder, playlist.folder) &&
						ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
						ObjectUtils.equal(servicePlaylist.loadMode, playlist.loadMode) &&
						ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
						ObjectUtils.equal(servicePlaylist.lastModified, playlist.lastModified) &&
						ObjectUtils.equal(servicePlaylist.items, playlist.items) &&
						ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
				} else {
					samePlaylist = false;
				}
				// When they differ, the new list is handed over only if isSameAs accepts it; then
				// the service's track is located in it.
				if (!samePlaylist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					findTrack: {
						// The service's own index is kept when it still points at the item the
						// service is playing; otherwise that item is searched for in the new list.
						if (index == -1 ||
								!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								findEqualItem: {
									if (newPlaylist.items != null && item != null) {
										int itemCount = newPlaylist.items.size();
										// First pass matches by AudioItem.equals. Breaking out of
										// findEqualItem keeps index at the match and skips the reset
										// to -1 below.
										for (index = 0; index < itemCount; index++) {
											if (item.equals(newPlaylist.items.get(index))) {
												break findEqualItem;
											}
										}
									}
									index = -1;
								}
								if (index == -1) {
									String uri = item.uri;
									if (newPlaylist.items != null && uri != null) {
										int itemCount = newPlaylist.items.size();
										// Second pass compares URIs ignoring case, so "Track.MP3"
										// finds "track.mp3". Breaking out of findTrack keeps
										// index; if neither pass matches, index ends as -1.
										for (index = 0; index < itemCount; index++) {
											if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
												break findTrack;
											}
										}
									}
									index = -1;
								}
							} else {
								index = -1;
							}
						}
					}
					// An index of -1 or one beyond the list leaves the new playlist's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state before being handed over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
		}
	}

	/**
	 * Receives broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this playlist, so another list's
			// progress never shows here.
			if (isPlayingCurrentPlaylist()) {
				if ("com.jaldevio.drill.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.jaldevio.drill.extra.STATE");

					AudioService.PlaybackState playbackState;
					try {
						// The state string must name a PlaybackState constant exactly.
						playbackState = AudioService.PlaybackState.valueOf(state);
					} catch (IllegalArgumentException | NullPointerException ex) {
						// A missing or unknown state is ignored.
						return;
					}
					switch (playbackState) {
						case Preparing:
							// A preparing track shows its title and the pause button at once and
							// resets the time to "0:00".
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							refreshSeekBar();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						case Paused:
							// Paused shows the play button and blinks the time; Playing or
							// Preparing stops the blink.
							updatePlayPauseButtons(false);
							startBlink();
							break;
						case Stopped:
							// The seek bar may have been dropped in onStop, so it is looked up
							// again before resetting.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlink();
							// Clear a title other than the "no track" text
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						default:
							break;
					}

					// Update the list view in case the current requested track has changed
					RecyclerView.Adapter listAdapter = playlistView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.jaldevio.drill.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when missing.
						int position = intent.getIntExtra("com.jaldevio.drill.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.jaldevio.drill.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.jaldevio.drill.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. Text arriving while the service is stopped
					// blanks the title, unless the title is already the no_track text.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								title = "";
						}
					}
					setTrackTitle(title);
				} else if ("com.jaldevio.drill.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to do
				} else if ("com.jaldevio.drill.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.jaldevio.drill.extra.ERROR_MESSAGE");
					// Errors replace the title only when a message is present.
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jaldevio.drill.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jaldevio.drill.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's answers to load, expand and save requests.
		 */
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();
		
			if ("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service also receives the list when
				// it holds no playlist or the same list as the old one; a missing service or a
				// different list leaves it alone.
				boolean refreshService = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					refreshService = false;
				}
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();
				Playlist newPlaylist = Audio199564_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded list takes the stored repeat and shuffle modes before it reaches
					// the service.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshSeekBar();
					// A paused service playing this list blinks the time again after the reload.
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the playlist couldn't be loaded, we need to expand the playlist
				expandPlaylist();
			} else if ("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as PLAYLIST_LOADED without the save or seek bar refresh; the spinner
				// is hidden even when no playlist came back.
				boolean refreshService = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) {
					refreshService = false;
				}
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();
				Playlist newPlaylist = Audio199564_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideProgressIndicator();
			} else if ("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.jaldevio.drill.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// Only ERROR_EXPANDING hides the spinner; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with files on storage and with what the playback
	 * service is doing, one playlist item at a time, off the main thread. It returns true when any
	 * record changed, and onPostExecute then redraws the list. owner must be set before execute,
	 * and the loop stops early when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio199564 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean mightNeedRefresh = false;

			if (owner.playlist != null &&
					owner.audioCacheService != null) {
				// Mounted and mounted read-only both count, since only file existence is checked.
				String sdState = android.os.Environment.getExternalStorageState();
				boolean isExternalStorageAvailable = (
					android.os.Environment.MEDIA_MOUNTED.equals(sdState) ||
					android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState)
				);

				boolean autoDownload = DownloadPolicy.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					// The item the service is playing, if it plays this playlist
					boolean playingCurrentPlaylist =
						owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, playingCurrentPlaylist is false, so
					// every PLAYING or STREAMING record becomes STOPPED and no record takes the
					// service's state.
					AudioItem audioItem = playingCurrentPlaylist ?
						owner.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = owner.playlist.size();
					int i = 0;
					boolean needResynch = false;
					for ( ; i < trackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = false;
							if (audioItem != null &&
									item.uri != null &&
									audioItem.uri != null) {
								String itemUri = AudioItem.normalizeUri(item.uri);
								String playingUri = AudioItem.normalizeUri(audioItem.uri);
								// Track matching normalizes both URIs and ignores case.
								sameTrack = itemUri.equalsIgnoreCase(playingUri);
							}
							if (owner.audioCacheService.isItemKnown(uri)) {
								CacheItem cacheItem =
									owner.audioCacheService.getItem(uri);
								// A record marked downloaded whose file is gone, or whose storage
								// is unavailable, is marked not downloaded.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (isExternalStorageAvailable &&
											owner.audioCacheService != null &&
											uri != null &&
											uri.length() > 0 &&
											(new File(owner.audioCacheService.getItemPath(uri))).exists()
											) {
										fileExists = true;
									}
									if (!fileExists) {
										owner.audioCacheService.setItemDownloaded(uri, false);
										needResynch = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is on,
								// and live streams are never fetched.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										owner.audioCacheService.downloadFile(
											item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)) {
									// A record still marked playing or streaming is set to STOPPED
									// unless it is the service's current track in this playlist.
									if (!playingCurrentPlaylist || !sameTrack) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										needResynch = true;
									}
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left alone when stopped.
							if (playingCurrentPlaylist && sameTrack) {
								// Check the service's state
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										needResynch = true;
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										needResynch = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needResynch = true;
								}
							}
						}
					}
					if (needResynch) {
						mightNeedRefresh = true;
					}
				} else {
					// Without the playback service only the downloaded flags are checked.
					int trackCount = owner.playlist.size();
					int i = 0;
					boolean needResynch = false;
					for ( ; i <trackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.isItemKnown(uri)) {
								CacheItem cacheItem =
									owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (isExternalStorageAvailable &&
											owner.audioCacheService != null &&
											uri != null &&
											uri.length() > 0 &&
											(new File(owner.audioCacheService.getItemPath(uri))).exists()
											) {
										fileExists = true;
									}
									if (!fileExists) {
										owner.audioCacheService.setItemDownloaded(uri, false);
										needResynch = true;
									}
								}
							}
						}
					}
					if (needResynch)
						mightNeedRefresh = true;
				}
			}
			return mightNeedRefresh;
		}

		@Override
		protected final void onPostExecute(Boolean needRefresh) {
			// Results of a cancelled run are dropped without redrawing.
			if (!isCancelled()) {
				if (needRefresh &&
						owner.playlistView != null) {
					RecyclerView.Adapter listAdapter = owner.playlistView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
