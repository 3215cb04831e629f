/*
 * Keeps a map of audio download entries keyed by source URL and hands the slow work to three other
 * services: FileDownloader fetches files, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads one back. Requests arrive as start intents or as direct calls through the
 * binder. Results come back as broadcasts, which the three inner receivers match against the URL
 * or file name in flight before updating the map. Each result is re-announced under this service's
 * own AudioCache actions, and each status change the map reports is broadcast as STATUS_CHANGE and
 * passed to the optional listener. The CacheStore getters and setters other than setListener
 * delegate to the current map and return empty defaults once onDestroy has set it to null.
 */
package com.jaldevio.drill;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.jaldevio.drill.CacheItem.CacheState;
import com.jaldevio.drill.FileDeleter.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	private final Handler handler = new Handler();

	/**
	 * The active map; a completed load replaces it outright and onDestroy sets it to null, which
	 * is why every delegating method checks it first.
	 */
	CacheStore cache = new AudioCacheMap();

	/**
	 * Optional outside observer; the map's own listener forwards each status change here after
	 * broadcasting it.
	 */
	private CacheListener listener;
	/**
	 * File the active map was last loaded from; onDestroy saves back to it, and while it stays
	 * empty that save is skipped because saveCacheToFile ignores an empty name.
	 */
	String currentFileName = "";
	/**
	 * A file name to load once the outstanding save reports back, so that load does not start
	 * before the save has ended; it is cleared once that load is started or has arrived.
	 */
	String pendingFileName = "";
    private boolean isSaving;
    private boolean isLoading;
	/**
	 * Name of the save in flight; saver broadcasts for any other name are ignored, and a second
	 * save request for the same name is dropped until this is cleared.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight; loader broadcasts for any other name are ignored, and a repeat
	 * load request for the same name is dropped until this is cleared.
	 */
	private String loadingFileName;
	
	/**
	 * Each branch re-broadcasts the saver's result under an AudioCache action, clears the saving
	 * state and then starts any pending load; the three branches differ only in the broadcast they
	 * send.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			if("com.jaldevio.drill.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.jaldevio.drill.extra.FILENAME");
                // A result with no name, or one for an earlier save whose name was overwritten by
                // a later request, fails this check and is dropped.
                if(filename != null && filename.equals(savingFileName)) {
					sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FILENAME",filename));
                    isSaving = false;
                    savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadCacheFromFile(pendingFileName);
						pendingFileName = "";
					}
				}
            } else if("com.jaldevio.drill.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.jaldevio.drill.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
					sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FILENAME",filename));
                    isSaving = false;
                    savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadCacheFromFile(pendingFileName);
						pendingFileName = "";
					}
				}
            } else if("com.jaldevio.drill.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.jaldevio.drill.extra.FILENAME");
                if(filename != null && filename.equals(savingFileName)) {
					// The saver's ERROR carries no message to pass on, so the generic error
					// broadcast goes out.
					sendErrorBroadcast();
                    isSaving = false;
                    savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadCacheFromFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;
    
	/**
	 * Handles loader results for the load in flight; only LOADED changes the map, while CANCELLED
	 * and ERROR just report and clear the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			if("com.jaldevio.drill.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.jaldevio.drill.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
					currentFileName = filename;
                    // The loaded map arrives as a parcelable extra and replaces the current one,
                    // so entries held only in the previous map are dropped.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.jaldevio.drill.extra.AUDIO_CACHE");
					if(filename.equals(pendingFileName))
						pendingFileName = "";
					// The new object comes without a listener, so forwarding is set up again
					// exactly as in onCreate; without it, status changes on the loaded map would
					// produce no broadcasts.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(final String key,final CacheState state) {
							sendStatusBroadcast(key,state);
							if(listener != null)
								listener.onStatusChanged(key, state);
						}
					});
					sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FILENAME",filename));
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if("com.jaldevio.drill.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.jaldevio.drill.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
					// Uses the same AudioCache CANCELLED action as the save path, so receivers can
					// tell a cancelled load from a cancelled save only by file name.
					sendCancelledBroadcast(filename);
                    isLoading = false;
                    loadingFileName = "";
				}
            } else if("com.jaldevio.drill.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.jaldevio.drill.extra.FILENAME");
                if(filename != null && filename.equals(loadingFileName)) {
					sendErrorBroadcast();
                    isLoading = false;
                    loadingFileName = "";
				}
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Mirrors FileDownloader results into the map for URLs it already knows; broadcasts about
	 * unknown or empty URLs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			
			// This check stands apart from the chain below; the actions are distinct, so at most
			// one branch runs per broadcast.
			if("com.jaldevio.drill.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.jaldevio.drill.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && cache.isItemKnown(fromUri)) {
					String path = intent.getStringExtra("com.jaldevio.drill.extra.TO_PATH");
                    cache.setItemStatus(fromUri,CacheState.DOWNLOADING);
					sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FROM_URI",fromUri).putExtra("com.jaldevio.drill.extra.TO_PATH",path));
				}
			}
			
			if("com.jaldevio.drill.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.jaldevio.drill.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && cache.isItemKnown(fromUri)) {
					String path = intent.getStringExtra("com.jaldevio.drill.extra.TO_PATH");
                    // Marks the entry downloaded and then moves its status; the rebroadcast below
                    // passes on the autoplay flag that downloadFile put into the download request.
                    cache.setItemDownloaded(fromUri,true);
                    cache.setItemStatus(fromUri,CacheState.DOWNLOADED);
					
					boolean autoplay = intent.getBooleanExtra("com.jaldevio.drill.extra.AUTOPLAY", false);

					sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FROM_URI",fromUri).putExtra("com.jaldevio.drill.extra.TO_PATH",path).putExtra("com.jaldevio.drill.extra.AUTOPLAY", autoplay));
				}
			} else if("com.jaldevio.drill.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.jaldevio.drill.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && cache.isItemKnown(fromUri)) {
					// Cancellation only updates the entry's status; no dedicated AudioCache
					// broadcast is sent from here.
					cache.setItemStatus(fromUri,CacheState.CANCELLED);
				}
			} else if("com.jaldevio.drill.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.jaldevio.drill.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && cache.isItemKnown(fromUri)) {
					cache.setItemStatus(fromUri,CacheState.ERROR);
					String message = intent.getStringExtra("com.jaldevio.drill.extra.ERROR_MESSAGE");
					// With a message, the ERROR broadcast carries that text in the FILE extra;
					// without one, the generic error broadcast is sent instead.
					if(message != null && message.length() > 0)
						sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FILE",message));
					else
						sendErrorBroadcast();
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * The delegating methods return an empty value when the map is null, for example
	 * CacheItem.empty() here, NONE from getItemStatus and false from isCached, so callers holding
	 * the binder after onDestroy get defaults rather than an exception.
	 */
	@Override
	public final CacheItem getItem(String key) {
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}
	
	@Override
	public final String getCachePath() {
		return cache != null ? cache.getCachePath() : "";
	}
	
	/**
	 * Stores the outside observer only; the map's own listener is set in onCreate and again on
	 * each load.
	 */
	@Override
	public final void setListener(CacheListener l) {listener = l;}

    @Override
	public final void setItemProgress(String key, int progress) {
		if(cache != null)
			cache.setItemProgress(key, progress);
	}
	
	@Override
	public final void setItemStatusAt(String key,int status,CacheState state) {
		if(cache != null)
			cache.setItemStatusAt(key, status, state);
	}
	
	@Override
	public final void setItemStatus(String key,CacheState state) {
		if(cache != null)
			cache.setItemStatus(key, state);
	}
	
	@Override
	public final void setItemPath(String key,String path) {
		if(cache != null)
			cache.setItemPath(key, path);
	}

    @Override
	public final void setItemDownloaded(String key,boolean downloaded) {
		if(cache != null)
            cache.setItemDownloaded(key, downloaded);
	}

	
	/**
	 * Returns true when the file is already present or a download was started, and false when
	 * there is no map, no URL or downloads are not allowed. For example, with overwrite false and
	 * a cached URL whose stored path still exists, the entry becomes READY, ALREADY_IN_CACHE goes
	 * out with the autoplay flag and nothing is downloaded; if that path has gone, the method
	 * falls through to a fresh download.
	 */
	public final boolean downloadFile(final String url,final boolean overwrite,final boolean autoplay) {
		if(cache == null || url == null || url.length() <= 0)
			return false;
		if(!overwrite && cache.isCached(url)) {
            String path = cache.getItemPath(url);
			if(new File(path).exists()) {
                cache.setItemStatus(url,CacheState.READY);
				sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FROM_URI",url).putExtra("com.jaldevio.drill.extra.TO_PATH",path).putExtra("com.jaldevio.drill.extra.AUTOPLAY", autoplay));
				return true;
			}
		}
		// The policy is checked only after the cache hit, so files already present are still
		// served when new downloads are not allowed.
		if(!DownloadPolicy.isAllowed())
			return false;
        // The entry is marked QUEUED and its path set to the temp file before the downloader
        // starts, and FileDownloader is told to write to that same stored path.
        cache.setItemStatus(url,CacheState.QUEUED);
		// Creates the cache directory and any missing parents; the result is not checked.
		new File(cache.getCachePath()).mkdirs();
        String path = cache.getTempPath(url);
        cache.setItemPath(url,path); // store tempfile
		
		// The downloader gets an Accept header asking for audio and a list of unacceptable types
		// holding text/html; OVERWRITE is sent as false whatever this method's overwrite argument
		// was.
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		// launch download
		startService(new Intent(this,FileDownloader.class)
			.putExtra("com.jaldevio.drill.extra.FROM_URI",url)
			.putExtra("com.jaldevio.drill.extra.TO_PATH", cache.getItemPath(url))
			.putExtra("com.jaldevio.drill.extra.ACCEPT_HEADER","audio/*")
			.putExtra("com.jaldevio.drill.extra.AUTOPLAY", autoplay)
			.putExtra("com.jaldevio.drill.extra.OVERWRITE",false)
			.putStringArrayListExtra("com.jaldevio.drill.extra.UNACCEPTABLE_MIME_TYPES",
			unacceptable));
		return true;
	}

	/**
	 * Generic ERROR broadcast with an empty FILE extra, used when no message is at hand.
	 */
	final void sendErrorBroadcast() {
		sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FILE",""));
	}

	final void sendCancelledBroadcast(final String filename) {
		sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FILENAME",filename));
	}

	/**
	 * STATUS holds the enum constant's name, for example READY, and FILE holds the key, which for
	 * download entries is the source URL.
	 */
	final void sendStatusBroadcast(final String key,final CacheState state) {
		sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.STATUS_CHANGE").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.STATUS",state.name()).putExtra("com.jaldevio.drill.extra.FILE",key));
	}

    @Override
	public final boolean isItemKnown(String key) {
		return cache != null ? cache.isItemKnown(key) : false;
	}
	
	@Override
	public final boolean isCached(String key) {
		return cache != null ? cache.isCached(key) : false;
	}
	
	@Override
	public final CacheState getItemStatus(String key) {
        return cache != null ? cache.getItemStatus(key) : CacheState.NONE;
	}

    @Override
	public final String getItemPath(String key) {
		return cache != null ? cache.getItemPath(key) : "";
	}
	
	@Override
	public final String getItemAlias(String key) {
		return cache != null ? cache.getItemAlias(key) : "";
	}
	
	@Override
	public final String getTempPath(String key) {
		return cache != null ? cache.getTempPath(key) : "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a binder wrapping this instance, so they can call the CacheStore
		// methods and downloadFile directly instead of sending intents.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// The field initializer already made a map; it is replaced only when it is missing or is
		// the EMPTY_CACHE placeholder, so the listener below is not attached to that placeholder.
		if(cache == null || cache == AudioCacheMap.EMPTY_CACHE)
			cache = new AudioCacheMap();
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(final String key,final CacheState state) {
				sendStatusBroadcast(key,state);
				if(listener != null)
					listener.onStatusChanged(key, state);
			}
		});
		
		// register receiver
		if(downloaderReceiver == null) {
			// Each receiver is registered at most once, guarded by its field, and is unregistered
			// and nulled in onDestroy.
			IntentFilter filter = new IntentFilter("com.jaldevio.drill.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.jaldevio.drill.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.jaldevio.drill.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jaldevio.drill.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			registerPrivateReceiver(downloaderReceiver,filter);
		}
        
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldevio.drill.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jaldevio.drill.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jaldevio.drill.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerPrivateReceiver(saverReceiver, filter);
            // Saving and loading state start cleared whenever the receiver that would report their
            // end is registered.
            isSaving = false;
            savingFileName = "";
        }
        
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jaldevio.drill.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jaldevio.drill.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jaldevio.drill.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerPrivateReceiver(loaderReceiver, filter);
            isLoading = false;
            loadingFileName = "";
        }
    }

	/**
	 * On API 33 and later the receiver is registered as not exported, so broadcasts sent by other
	 * apps do not reach it; earlier releases take no such flag.
	 */
	private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so results arriving during or after teardown are not
		// handled here.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
        
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here also keeps saveCacheToFile's duplicate check from
            // dropping the final save below.
            isSaving = false;
            savingFileName = "";
        }
        
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        
        // Runs before the map is nulled because saveCacheToFile refuses to run without a map and
        // puts it into the saver intent; with an empty currentFileName nothing is saved. The
        // saver's result will not reach this service, since its receiver is already gone.
        saveCacheToFile(currentFileName);
		
		if(cache != null)
			cache.setListener(null);
		// From here on the delegating methods return their defaults and the download, delete, save
		// and load entry points return early.
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// Each start command is dispatched on its action; save and load fall back to the default
		// cache file name when FILENAME is missing or empty.
		String action = intent.getAction();
		if(action.equals("com.jaldevio.drill.AudioCache.action.START")) {
			
		} else if(action.equals("com.jaldevio.drill.AudioCache.action.SET_ITEM")) {
			
		} else if(action.equals("com.jaldevio.drill.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.jaldevio.drill.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.jaldevio.drill.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.jaldevio.drill.extra.AUTOPLAY", false);
			downloadFile(from, overwrite, autoplay);
		} else if(action.equals("com.jaldevio.drill.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.jaldevio.drill.extra.FILENAME");
			saveCacheToFile((filename == null || filename.length() == 0) ? "com.jaldevio.drill_cache.dat" : filename);
		} else if(action.equals("com.jaldevio.drill.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jaldevio.drill.extra.FILENAME");
			loadCacheFromFile((filename == null || filename.length() == 0) ? "com.jaldevio.drill_cache.dat" : filename);
		} else if(action.equals("com.jaldevio.drill.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.jaldevio.drill.extra.FROM_URI"));
        }
		// START_NOT_STICKY means the system does not recreate the service after killing it just to
		// resume these commands.
		return START_NOT_STICKY;
	}
	
	/**
	 * Returns false when nothing can be deleted: no map, no key, downloads not allowed or the
	 * entry not cached. True means the entry had no path, was reset because its file was already
	 * gone, or a background delete was started, whose outcome is known only from the DELETED or
	 * ERROR broadcast.
	 */
	public final boolean deleteItem(final String key) {
        if(cache == null || key == null || key.length() <= 0 || !DownloadPolicy.isAllowed() || !cache.isCached(key))
			return false;
        final String path = cache.getItemPath(key);
        // A cached entry with no stored path is reported as handled without any change.
        if(path == null || path.length() <= 0)
            return true;
		// A file that has already vanished is reset at once, and no DELETED broadcast is sent for
		// it.
		if(!new File(path).exists()) {
            cache.setItemDownloaded(key,false);
            cache.setItemStatus(key,CacheState.READY);
		} else
            (new FileDeleter(new DeleteCallback() {
    			@Override
    			public void onDeleted(boolean deleted) {
    				// Runs after the background delete finishes, perhaps after onDestroy, so the
    				// entry is reset through this service's null-checking methods, and only if
    				// the file was actually removed.
    				if(deleted) {
                        setItemDownloaded(key,false);
                        setItemStatus(key,CacheState.READY);
    					sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.DELETED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.FROM_URI",key).putExtra("com.jaldevio.drill.extra.TO_PATH",path));
    				} else {
    					// A failed delete sends a readable message naming the path in
    					// ERROR_MESSAGE and the key in FILE.
    					sendBroadcast(new Intent("com.jaldevio.drill.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.jaldevio.drill.extra.ERROR_MESSAGE",getString(R.string.unable_to_delete_file,path)).putExtra("com.jaldevio.drill.extra.FILE",key));
    				}
    			}})).execute(new String[] { path });
		return true;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	final void saveCacheToFile(String filename) {
		if(filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map goes to the saver as a parcelable extra, cast to AudioCacheMap, so the field
		// must hold that class when a save is requested.
		intent.putExtra("com.jaldevio.drill.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.jaldevio.drill.extra.FILENAME", filename);
        // A request for a different name while a save is running replaces savingFileName, after
        // which the earlier save's result broadcasts are ignored.
        isSaving = true;
        savingFileName = filename;
		startService(intent);
	}
	
	final void loadCacheFromFile(final String filename) {
		// The map is not read here; the null check only stops loads after onDestroy. The current
		// map is replaced only when LOADED arrives for this name.
		if(filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFileName))
			return;

		Intent intent = new Intent(this,AudioCacheLoader.class);
		intent.putExtra("com.jaldevio.drill.extra.FILENAME", filename);
        isLoading = true;
        loadingFileName = filename;
		startService(intent);
		
		// A pending load for this same name is now under way, so it is cleared and will not be
		// started again when a save finishes.
		if(filename.equals(pendingFileName))
			pendingFileName = "";
	}
}
