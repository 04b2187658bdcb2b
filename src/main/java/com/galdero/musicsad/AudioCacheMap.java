package com.galdero.musicsad;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem per track URL and the folder the downloaded files are kept in.
 * Entries are made on first use. The map is read by CacheSyncTask off the main thread, so it is a
 * concurrent one. Parcelled and saved with its folder and entries, never with its listener.
 */
public class AudioCacheMap implements CacheHandle, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final int FORMAT_VERSION = 1;

    private final String folder;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    private volatile AudioCacheListener listener;

    public AudioCacheMap() {
        this(Environment.getExternalStorageDirectory() + "/Android/data/com.galdero.musicsad/cache/audio");
    }

    private AudioCacheMap(String folder) {
        this.folder = folder;
    }

    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void notifyState(String url, CacheItem.DownloadState state) {
        final AudioCacheListener listener = this.listener;
        if (listener != null) {
            listener.onStateChanged(url, state);
        }
    }

    @Override
    public CacheItem getItem(String filename) {
        CacheItem item = filename != null ? items.get(filename) : null;
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return folder;
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSize(String filename, int size) {
        entry(filename).size = size;
    }

    @Override
    public void setSizeAndState(String filename, int size, CacheItem.DownloadState state) {
        CacheItem item = entry(filename);
        item.size = size;
        item.state = state;
        notifyState(filename, state);
    }

    @Override
    public void setState(String filename, CacheItem.DownloadState state) {
        // An entry that a state change makes is one the cache may drop again.
        if (!items.containsKey(filename)) {
            entry(filename).removable = true;
        }
        entry(filename).state = state;
        notifyState(filename, state);
    }

    @Override
    public void setPath(String filename, String path) {
        entry(filename).path = path;
    }

    @Override
    public void setComplete(String filename, boolean complete) {
        entry(filename).complete = complete;
    }

    @Override
    public boolean contains(String filename) {
        return filename != null && items.containsKey(filename);
    }

    @Override
    public boolean isCached(String filename) {
        return getItem(filename).complete;
    }

    @Override
    public CacheItem.DownloadState getState(String filename) {
        return getItem(filename).state;
    }

    @Override
    public String getPath(String filename) {
        return getItem(filename).path;
    }

    /**
     * The last path segment of the URL, made safe for a file name and prefixed with a hash of the
     * whole URL, so distinct URLs ending alike get distinct files.
     */
    @Override
    public String getFileName(String filename) {
        String path = filename.split("[?#]", 2)[0];
        String last = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(filename.hashCode()) + "_" + last;
    }

    @Override
    public String getTempPath(String filename) {
        return folder + "/" + getFileName(filename) + ".part";
    }

    public void remove(String url) {
        items.remove(url);
    }

    /**
     * Writes the folder and the entries in the format readFrom reads, for AudioCacheSaver.
     */
    void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeUTF(folder);
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>(items);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.size);
            out.writeUTF(item.path);
            out.writeBoolean(item.complete);
            out.writeBoolean(item.removable);
        }
    }

    /**
     * Reads a map written by writeTo, for AudioCacheLoader. Throws IllegalArgumentException for an
     * unknown state name.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format");
        }
        AudioCacheMap map = new AudioCacheMap(in.readUTF());
        for (int i = in.readInt(); i > 0; i--) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.DownloadState.valueOf(in.readUTF());
            item.size = in.readInt();
            item.path = in.readUTF();
            item.complete = in.readBoolean();
            item.removable = in.readBoolean();
            map.items.put(url, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel carries the map in the format writeTo writes.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
