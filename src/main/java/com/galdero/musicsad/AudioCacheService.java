/*
 * Keeps a per-URL record of downloaded audio files inside an Android service, answering
 * CacheHandle calls from an AudioCacheMap and passing the slow work to other components through
 * intents: downloading to FileDownloader, saving to AudioCacheSaver, loading to AudioCacheLoader
 * and deleting to FileDeleter. Results come back as broadcasts to three inner receivers registered
 * in onCreate. Those receivers update entry states and announce them again under the AudioCache
 * broadcast actions. Each state change the cache reports to its listener is broadcast as
 * STATUS_CHANGE and then passed to the client's listener. onDestroy unregisters the receivers,
 * saves to the last loaded file and drops the cache, after which the delegating methods return
 * empty defaults.
 */
package com.galdero.musicsad;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheHandle {
	/**
	 * Client listener set through setListener; it hears each state change after the STATUS_CHANGE
	 * broadcast for it has been sent.
	 */
	private CacheHandle.AudioCacheListener listener;
	/**
	 * Name of the cache file from the last accepted LOADED reply; onDestroy saves back to it, and
	 * while it is still empty that save does nothing.
	 */
	String loadedFilename = "";
	/**
	 * A cache file whose load waits for a save; any save result for the current save starts it,
	 * and loadCache clears it once that file's load begins.
	 */
	String pendingFilename = "";
	/**
	 * Starts as a fresh map, is replaced by the map carried in a LOADED broadcast and becomes null
	 * in onDestroy, which is why every delegating method checks for null.
	 */
	CacheHandle cache = new AudioCacheMap();

	private final Handler handler = new Handler();

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when a client binds
		// again after all clients have unbound.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service, so a bound client calls the methods
		// below directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// The EMPTY comparison is by reference, so only that exact shared instance gets replaced
		// by a new map.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// The wrapper reads the client listener at call time, so a listener set after onCreate
		// still receives events.
		this.cache.setListener(new CacheHandle.AudioCacheListener() {
			@Override
			public final void onStateChanged(String filename, CacheItem.DownloadState state) {
				broadcastStatusChange(filename, state);
				final CacheHandle.AudioCacheListener listener = AudioCacheService.this.listener;
				if (listener != null) {
					listener.onStateChanged(filename, state);
				}
			}
		});
		// Each receiver is registered only while its field is null, so a repeated onCreate on the
		// same instance does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galdero.musicsad.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.galdero.musicsad.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.galdero.musicsad.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.galdero.musicsad.FileDownloader.broadcast.ERROR");
			// A broadcast matches only if all of its categories are in the filter, so adding
			// DEFAULT lets the CATEGORY_DEFAULT broadcasts through.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			final FileDownloaderReceiver receiver = new FileDownloaderReceiver();
			registerAppReceiver(receiver, intentFilter);
			downloaderReceiver = receiver;
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galdero.musicsad.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.galdero.musicsad.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.galdero.musicsad.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			final AudioCacheSaverReceiver receiver = new AudioCacheSaverReceiver();
			registerAppReceiver(receiver, intentFilter);
			saverReceiver = receiver;
			// In-flight save tracking is reset together with the receiver registration, so no
			// stale filename blocks the first save.
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galdero.musicsad.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.galdero.musicsad.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.galdero.musicsad.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			final AudioCacheLoaderReceiver receiver = new AudioCacheLoaderReceiver();
			registerAppReceiver(receiver, intentFilter);
			loaderReceiver = receiver;
			loading = false;
			// Likewise for loads: an empty loadingFilename lets the first loadCache call for any
			// name go ahead.
			loadingFilename = "";
		}
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter intentFilter) {
		// From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
		// are not delivered to it; earlier versions have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		// Receivers are already unregistered here, so the SAVED reply to this last save is not
		// handled by this service.
		saveCache(loadedFilename);
		if (cache != null) {
			// Detaching the listener stops a map that is still referenced elsewhere from
			// broadcasting through this destroyed service.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unknown actions, START and SET_ITEM match no branch that does anything and just return.
		final String action = intent.getAction();
		if (action.equals("com.galdero.musicsad.AudioCache.action.START")) {
			// Already started
		} else if (action.equals("com.galdero.musicsad.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.galdero.musicsad.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// Save and load both fall back to the same default file name when the extra is
				// missing or empty.
				filename = "com.galdero.musicsad_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.galdero.musicsad.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.galdero.musicsad.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.galdero.musicsad_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.galdero.musicsad.AudioCache.action.SET_ITEM")) {
			// Not handled
		} else if (action.equals("com.galdero.musicsad.AudioCache.action.DOWNLOAD")) {
			// Missing boolean extras count as false, so by default a cached file is reused and
			// nothing autoplays.
			startDownload(intent.getStringExtra("com.galdero.musicsad.extra.FROM_URI")
					, intent.getBooleanExtra("com.galdero.musicsad.extra.OVERWRITE", false)
					, intent.getBooleanExtra("com.galdero.musicsad.extra.AUTOPLAY", false));
		} else if (action.equals("com.galdero.musicsad.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.galdero.musicsad.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service just
		// to redeliver a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public final CacheItem getItem(final String filename) {
		final CacheHandle cache = this.cache;
		// Each delegating method below reads the field once into a local, so the null check and
		// the call use the same object even if a LOADED reply swaps the map.
		return cache != null ? cache.getItem(filename) : CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
		final CacheHandle cache = this.cache;
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final void setListener(final CacheHandle.AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setSize(final String filename, final int size) {
		final CacheHandle cache = this.cache;
		if (cache != null) {
			cache.setSize(filename, size);
		}
	}

	@Override
	public final void setSizeAndState(final String filename, final int size, final CacheItem.DownloadState state) {
		final CacheHandle cache = this.cache;
		if (cache != null) {
			cache.setSizeAndState(filename, size, state);
		}
	}

	@Override
	public final void setState(final String filename, final CacheItem.DownloadState state) {
		final CacheHandle cache = this.cache;
		if (cache != null) {
			cache.setState(filename, state);
		}
	}

	@Override
	public final void setPath(String filename, String path) {
		final CacheHandle cache = this.cache;
		if (cache != null) {
			cache.setPath(filename, path);
		}
	}

	@Override
	public final void setComplete(final String filename, final boolean complete) {
		final CacheHandle cache = this.cache;
		if (cache != null) {
			cache.setComplete(filename, complete);
		}
	}

	@Override
	public final boolean contains(String filename) {
		final CacheHandle cache = this.cache;
		return cache != null ? cache.contains(filename) : false;
	}

	@Override
	public final boolean isCached(String filename) {
		final CacheHandle cache = this.cache;
		return cache != null ? cache.isCached(filename) : false;
	}

	@Override
	public final CacheItem.DownloadState getState(String filename) {
		final CacheHandle cache = this.cache;
		return cache != null ? cache.getState(filename) : CacheItem.DownloadState.NONE;
	}

	@Override
	public final String getPath(String filename) {
		final CacheHandle cache = this.cache;
		return cache != null ? cache.getPath(filename) : "";
	}

	@Override
	public final String getFileName(String filename) {
		final CacheHandle cache = this.cache;
		return cache != null ? cache.getFileName(filename) : "";
	}

	@Override
	public final String getTempPath(final String filename) {
		final CacheHandle cache = this.cache;
		return cache != null ? cache.getTempPath(filename) : "";
	}

	/**
	 * savingFilename holds the file currently being saved; the saver receiver matches replies
	 * against it and empties it on any result.
	 */
	private boolean saving;
	private String savingFilename;

	final void saveCache(final String filename) {
		if (filename != null && filename.length() > 0) {
			final CacheHandle cache = this.cache;
			if (cache != null) {
				// A second save of the same name before a reply is dropped: saving "a.dat" twice
				// gives one AudioCacheSaver start, and once SAVED, CANCELLED or ERROR arrives,
				// "a.dat" can be saved again.
				if (!filename.equals(savingFilename)) {
					final Intent intent = new Intent(this, AudioCacheSaver.class);
					// The whole map is handed to AudioCacheSaver inside the intent; the cast
					// relies on the cache being an AudioCacheMap, which is the only type this
					// service stores in the field.
					intent.putExtra("com.galdero.musicsad.extra.AUDIO_CACHE", (AudioCacheMap) cache);
					intent.putExtra("com.galdero.musicsad.extra.FILENAME", filename);
					saving = true;
					savingFilename = filename;
					startService(intent);
				}
			}
		}
	}

	private boolean loading;
	private String loadingFilename;

	final void loadCache(final String filename) {
		if (filename != null && filename.length() > 0) {
			final CacheHandle cache = this.cache;
			if (cache != null) {
				// Same guard as for saving: a repeated load of the file already being loaded
				// starts nothing.
				if (!filename.equals(loadingFilename)) {
					final Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.galdero.musicsad.extra.FILENAME", filename);
					loading = true;
					loadingFilename = filename;
					startService(intent);
					// Starting the load of the waiting file fulfils the pending request, so it is
					// cleared to stop the saver receiver from starting it a second time.
					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Returns true when an existing cached file is announced as ALREADY_IN_CACHE or a download is
	 * handed to FileDownloader; returns false for no cache, an empty URL, or automatic downloads
	 * turned off.
	 */
	public final boolean startDownload(final String from, final boolean overwrite, final boolean autoplay) {
		final CacheHandle cache = this.cache;
		if (cache != null && from != null && from.length() > 0) {
			if (!overwrite && cache.isCached(from)) {
				final String to = cache.getPath(from);
				// An entry can be marked cached while its file is gone from disk; only an existing
				// file short-circuits, otherwise the URL is downloaded again.
				if (new File(to).exists()) {
					cache.setState(from, CacheItem.DownloadState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.galdero.musicsad.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.galdero.musicsad.extra.FROM_URI", from);
					intent.putExtra("com.galdero.musicsad.extra.TO_PATH", to);
					intent.putExtra("com.galdero.musicsad.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			if (AutoDownloadSettings.isEnabled()) {
				// Order matters: the entry becomes QUEUED, the cache directory is created, and the
				// temp path is stored as the entry's path, so getPath below hands the downloader
				// that temp path.
				cache.setState(from, CacheItem.DownloadState.QUEUED);
				new File(cache.getCachePath()).mkdirs();
				final String temp = cache.getTempPath(from);
				cache.setPath(from, temp);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.galdero.musicsad.extra.FROM_URI", from);
				intent.putExtra("com.galdero.musicsad.extra.TO_PATH", cache.getPath(from));
				intent.putExtra("com.galdero.musicsad.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.galdero.musicsad.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite; the caller's overwrite flag only
				// decides whether the cache check above is skipped.
				intent.putExtra("com.galdero.musicsad.extra.OVERWRITE", false);
				// Responses typed text/html are listed as unacceptable, so an HTML page served
				// instead of audio is not stored as the file.
				final ArrayList<String> unacceptables = new ArrayList<String>();
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("com.galdero.musicsad.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for any cached URL while automatic downloads are on, even if the stored path is
	 * empty and nothing is deleted; the entry ends up READY with complete false.
	 */
	public final boolean deleteCache(final String from) {
		final CacheHandle cache = this.cache;
		if (cache != null && from != null && from.length() > 0 && AutoDownloadSettings.isEnabled() && cache.isCached(from)) {
			final String path = cache.getPath(from);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					final FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleterCallback() {
						@Override
						public final void onResult(final boolean result) {
							if (result) {
								// This runs when the deletion finishes and uses the service's
								// cache at that moment, not the local checked above; after
								// onDestroy there is none.
								final CacheHandle current = AudioCacheService.this.cache;
								if (current != null) {
									current.setComplete(from, false);
									current.setState(from, CacheItem.DownloadState.READY);
								}
								AudioCacheService.this.broadcastDeleted(from, path);
							} else {
								AudioCacheService.this.broadcastError(from
										, getString(R.string.unable_to_delete_file, path));

							}
						}
					});
					// Deletion finishes later through the callback above; success sends DELETED
					// and failure sends an ERROR naming the path.
					deleter.execute(path);
				} else {
					// The file is already gone, so the entry is reset at once and no DELETED
					// broadcast is sent.
					cache.setComplete(from, false);
					cache.setState(from, CacheItem.DownloadState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Drops the entry for a URL; its file goes too when deleteFile is set.
	 */
	final void removeCached(final String from, final boolean deleteFile) {
		final CacheHandle cache = this.cache;
		// The instanceof test also rejects a null cache, since remove exists only on
		// AudioCacheMap.
		if (cache instanceof AudioCacheMap) {
			if (deleteFile) {
				// The file is deleted before the entry is removed because its path is read from
				// that entry.
				new File(cache.getPath(from)).delete();
			}
			((AudioCacheMap) cache).remove(from);
		}
	}

	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.galdero.musicsad.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdero.musicsad.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * The FILE extra carries the source URL, and the message is the text shown for the failure.
	 */
	void broadcastError(final String from, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.galdero.musicsad.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdero.musicsad.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.galdero.musicsad.extra.FILE", from);
		sendBroadcast(intent);
	}

	/**
	 * Used when no message or URL is known; FILE is sent empty so receivers always find the extra.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.galdero.musicsad.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdero.musicsad.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(final String filename, final CacheItem.DownloadState state) {
		final Intent intent = new Intent();
		intent.setAction("com.galdero.musicsad.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum constant name, so a receiver can turn it back with
		// DownloadState.valueOf.
		intent.putExtra("com.galdero.musicsad.extra.STATUS", state.name());
		intent.putExtra("com.galdero.musicsad.extra.FILE", filename);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(final String from, final String to) {
		final Intent intent = new Intent();
		intent.setAction("com.galdero.musicsad.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdero.musicsad.extra.FROM_URI", from);
		intent.putExtra("com.galdero.musicsad.extra.TO_PATH", to);
		sendBroadcast(intent);
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Tracks a file's downloading progress and passes it on as cache broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Each branch ignores URLs that have no cache entry, so reports for entries removed
		 * meanwhile change nothing.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.galdero.musicsad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String from = intent.getStringExtra("com.galdero.musicsad.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					final String to = intent.getStringExtra("com.galdero.musicsad.extra.TO_PATH");
					cache.setState(from, CacheItem.DownloadState.DOWNLOADING);
					AudioCacheService.this.broadcastDownloading(from, to);
				}
			}
			// This test is separate from the DOWNLOADING test above; the else chain starting here
			// covers the other three actions.
			if ("com.galdero.musicsad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String from = intent.getStringExtra("com.galdero.musicsad.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					final String to = intent.getStringExtra("com.galdero.musicsad.extra.TO_PATH");
					// The complete flag is set before the state becomes DOWNLOADED.
					cache.setComplete(from, true);
					cache.setState(from, CacheItem.DownloadState.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.galdero.musicsad.extra.AUTOPLAY", false);
					broadcastDownloaded(from, to, autoplay);
				}
			} else if ("com.galdero.musicsad.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String from = intent.getStringExtra("com.galdero.musicsad.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					// A cancel only changes the state; the cache listener's STATUS_CHANGE is the
					// only broadcast it causes.
					cache.setState(from, CacheItem.DownloadState.CANCELLED);
				}
			} else if ("com.galdero.musicsad.FileDownloader.broadcast.ERROR".equals(action)) {
				final String from = intent.getStringExtra("com.galdero.musicsad.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from)) {
					cache.setState(from, CacheItem.DownloadState.ERROR);
					final String errorMessage = intent.getStringExtra("com.galdero.musicsad.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is passed on with the URL; otherwise
					// the general error without message or URL is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						AudioCacheService.this.broadcastError(from, errorMessage);
					} else {
						AudioCacheService.this.broadcastError();
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Receives the result of saving the cache.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.galdero.musicsad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.galdero.musicsad.extra.FILENAME");
				// Replies for any file other than the one being saved are ignored, which drops
				// stale or foreign results.
				if (filename != null && filename.equals(savingFilename)) {
					broadcastSaved(filename);
					saving = false;
					savingFilename = "";
					// The pending load runs only after the save result, so a save already in
					// flight finishes before a new map is loaded.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.galdero.musicsad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.galdero.musicsad.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.galdero.musicsad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.galdero.musicsad.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Receives the result of loading the cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.galdero.musicsad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.galdero.musicsad.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					loadedFilename = filename;
					// The whole map is replaced by the loaded one, so the listener must be
					// attached again below or its state changes would not be broadcast.
					cache = intent.<AudioCacheMap> getParcelableExtra("com.galdero.musicsad.extra.AUDIO_CACHE");
					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}
					cache.setListener(new CacheHandle.AudioCacheListener() {
						@Override
						public final void onStateChanged(final String filename, final CacheItem.DownloadState state) {
							broadcastStatusChange(filename, state);
							final CacheHandle.AudioCacheListener listener = AudioCacheService.this.listener;
							if (listener != null) {
								listener.onStateChanged(filename, state);
							}
						}
					});
					// LOADED is announced only after the new map and its listener are in place, so
					// receivers that query the service see the loaded entries.
					broadcastLoaded(filename);
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.galdero.musicsad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.galdero.musicsad.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					// A cancelled load leaves the previous map and loadedFilename untouched.
					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.galdero.musicsad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.galdero.musicsad.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Announces that a download is under way, with the source URL and the temp path it is written
	 * to.
	 */
	void broadcastDownloading(final String from, final String to) {
		final Intent intent = new Intent();
		intent.setAction("com.galdero.musicsad.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdero.musicsad.extra.FROM_URI", from);
		intent.putExtra("com.galdero.musicsad.extra.TO_PATH", to);
		sendBroadcast(intent);
	}

	void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.galdero.musicsad.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdero.musicsad.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.galdero.musicsad.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdero.musicsad.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * The autoplay flag from the original request comes back through the downloader, so listeners
	 * can start playback of the finished file.
	 */
	final void broadcastDownloaded(final String from, final String to, final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction("com.galdero.musicsad.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galdero.musicsad.extra.FROM_URI", from);
		intent.putExtra("com.galdero.musicsad.extra.TO_PATH", to);
		intent.putExtra("com.galdero.musicsad.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

}
