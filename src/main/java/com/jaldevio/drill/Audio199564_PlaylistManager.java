/*
 * Runs playlist load, expand, save and cancel requests on a background worker, one intent at a
 * time, and reports each outcome by broadcast. Progress is written to a private preferences file
 * so other components can poll it through the static status helpers. The resulting playlist is
 * handed over through a static field rather than inside the broadcast. A typical sequence is LOAD,
 * which reads a saved playlist from app storage and checks its age, then EXPAND, which rebuilds it
 * with tracks from resource string arrays and may save it. SAVE writes the current playlist to a
 * file. Cancel requests are caught on the main thread and flag the loader and builder the worker
 * is using.
 */
package com.jaldevio.drill;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.jaldevio.drill.Playlist.PlaylistBuilder;
import com.jaldevio.drill.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio199564_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. loadPlaylist, and savePlaylist when given valid input, replace it with a new
	 * loader.
	 */
	private volatile PlaylistLoader playlistLoader;

	/**
	 * Set by EXPAND; cancel requests reach the builder through this field while it works.
	 */
	private volatile PlaylistBuilder playlistExpander;

	private volatile boolean cancelled;

	/**
	 * Mirrors the last status written to preferences. Broadcasts report its name, and onDestroy
	 * reads it to leave an active save alone.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Broadcasts carry only a filename or id, so receivers read the playlist itself from here.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio199564_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, so any component can poll progress without binding;
	 * with no stored entry the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.jaldevio.drill.Audio199564.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so callers waiting on either
		// see an expansion as busy.
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	public Audio199564_PlaylistManager() {
		// Names the worker thread that IntentService uses to run onHandleIntent.
		super("Audio199564_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one at a time, so a cancel queued behind a long
		// load would arrive too late. It is acted on here, on the main thread, as soon as it is
		// delivered. It is still passed to super and queued, where onHandleIntent ignores it.
		if ((intent != null) && "com.jaldevio.drill.Audio199564.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.loadState = PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so destroying the service does not flag
		// a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if ((playlistLoader.loadState == PlaylistLoader.LoadState.LOADING) || (playlistLoader.loadState == PlaylistLoader.LoadState.SAVING)) {
					playlistLoader.loadState = PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.loadMode == PlaylistBuilder.LoadMode.PENDING) || (playlistExpander.loadMode == PlaylistBuilder.LoadMode.RUNNING)) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.jaldevio.drill.Audio199564.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before any work, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day; zero or less turns the age check off in
				// loadPlaylist.
				long maxAgeMillisec = intent.getLongExtra("com.jaldevio.drill.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

					// A cancel flag, or a loader or builder still reporting itself running,
					// discards the result as CANCELLED_LOADING.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isRunning()) || ((playlistExpander != null) && playlistExpander.isRunning())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING if the loader failed without throwing.
							notLoadedIntent.putExtra("com.jaldevio.drill.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						} else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getCurrentPlaylist
							// sees the new list; the status stays FRESH from loadPlaylist.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
				}
			} else if ("com.jaldevio.drill.Audio199564.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever playlist an earlier LOAD or EXPAND, or a setCurrentPlaylist
				// caller, left behind.
				Playlist originalPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;

				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					// Each id must name a string array; a missing extra gives 0, which names no
					// resource and ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.jaldevio.drill.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.jaldevio.drill.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.jaldevio.drill.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.jaldevio.drill.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME");
					// A null filename passes this test when the flag is set; savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpansion = (!"".equals(filename)) && intent.getBooleanExtra("com.jaldevio.drill.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (getResources() != null) {
						playlistExpander = new PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
						try {
							String[] files = getResources().getStringArray(filesResId);
							String[] titles = getResources().getStringArray(titlesResId);
							String[] descriptions = getResources().getStringArray(descriptionsResId);
							String[] trackTypes = getResources().getStringArray(trackTypesResId);
							// The built playlist keeps the original's info, settings, properties
							// and extras and takes its tracks from the four arrays.
							playlistExpander.info = originalPlaylist.info;
							playlistExpander.settings = originalPlaylist.settings;
							playlistExpander.properties = originalPlaylist.properties;
							playlistExpander.extras = originalPlaylist.extras;
							expandedPlaylist = playlistExpander.withTracks(files, titles, descriptions, trackTypes).build();
						} catch (Resources.NotFoundException exception) {
							exception.printStackTrace();
						}
					}
					// A builder still reporting itself running after build is treated as
					// cancelled, even when a playlist was built.
					if ((playlistExpander != null) && (playlistExpander.isRunning())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, which carries only the id, so receivers find
						// the expanded list through getCurrentPlaylist.
						setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra("com.jaldevio.drill.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(expandedIntent);

						if (saveAfterExpansion) {
							// Status then moves on from EXPANDED to SAVING, and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.jaldevio.drill.Audio199564.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME");
				// A null current playlist, or a missing or empty filename, ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.jaldevio.drill.Audio199564.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.jaldevio.drill.Audio199564.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error names the current status; the filename and playlist id are added only when
		// known.
		errorIntent.putExtra("com.jaldevio.drill.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.jaldevio.drill.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	private Playlist loadPlaylist(final String filename, long maxAgeMillisec) {
		Playlist loadedPlaylist = null;
		// Published in the field before loading so a cancel can reach it mid-load.
		playlistLoader = new PlaylistLoader();
		try {
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			// A loader still running after load returns, or one marked FAILED, yields no playlist
			// and leaves the status as LOADING.
			if (playlistLoader.isRunning() || (playlistLoader.loadState == PlaylistLoader.LoadState.FAILED)) {
				loadedPlaylist = null;
			} else {
				final long playlistAge = currentTime - playlistLoader.savedAt;

				// Example: with a maximum age of 3000 ms, a playlist saved at 1000 and checked at
				// 5000 is 4000 ms old, so it is STALE and null is returned. One dated after the
				// current time is also stale.
				if ((maxAgeMillisec > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisec))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException exception) {
			// A missing file gives NOT_FOUND and other I/O failures give ERROR_LOADING; both
			// return null.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException fatalException) {
			fatalException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean broadcastError = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// Set again here because EXPAND calls this method while the status is EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist for writing; its SAVING state is what onDestroy checks.
			playlistLoader = new PlaylistLoader(playlist);
			playlistLoader.loadState = PlaylistLoader.LoadState.SAVING;
			DataOutputStream dataOutputStream = null;
			try {
				try {
					// MODE_PRIVATE replaces any existing file of that name in app storage.
					dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistLoader.write(dataOutputStream);
					playlistLoader.loadState = PlaylistLoader.LoadState.COMPLETE;
				} catch (IOException fatalException) {
					playlistLoader.loadState = PlaylistLoader.LoadState.FAILED;
					// Rethrown so the outer catch reports the failure once the stream is closed.
					throw fatalException;
				} finally {
					// Flush and close run even after a failed write, and close even after a
					// failed flush; an error here reaches the outer catch and is reported as a
					// save failure.
					if (dataOutputStream != null) {
						try {
							dataOutputStream.flush();
						} finally {
							dataOutputStream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.jaldevio.drill.Audio199564.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.jaldevio.drill.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
			} catch (IOException fatalException) {
				broadcastError = true;
				fatalException.printStackTrace();
			}
		} else {
			broadcastError = true;
		}

		// Invalid input and I/O failures share one report: ERROR_SAVING with the filename.
		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
