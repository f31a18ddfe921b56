package com.ralnoro.server;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The server replacement's object store (see WeShowServer): the objects of bucket my-hangzhou, kept in
 * memory by key. The OSS handler puts, gets, lists and deletes them; the CDN serves them.
 */
final class ObjectStore {
    static final class Obj {
        final byte[] data;
        final String contentType;
        final String etag;
        final long lastModified;

        Obj(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
            this.etag = md5(data);
            this.lastModified = System.currentTimeMillis();
        }
    }

    private final TreeMap<String, Obj> objects = new TreeMap<>();

    synchronized Obj put(String key, byte[] data, String contentType) {
        Obj o = new Obj(data, contentType == null ? typeOf(key) : contentType);
        objects.put(key, o);
        return o;
    }

    synchronized Obj get(String key) {
        return objects.get(key);
    }

    synchronized boolean exists(String key) {
        return objects.containsKey(key);
    }

    synchronized boolean delete(String key) {
        return objects.remove(key) != null;
    }

    synchronized void deletePrefix(String prefix) {
        objects.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /** Keys starting with prefix, after marker, at most max, in key order. */
    synchronized List<Map.Entry<String, Obj>> list(String prefix, String marker, int max) {
        List<Map.Entry<String, Obj>> l = new ArrayList<>();
        for (Map.Entry<String, Obj> e : objects.tailMap(prefix == null ? "" : prefix, true).entrySet()) {
            if (prefix != null && !e.getKey().startsWith(prefix)) break;
            if (marker != null && !marker.isEmpty() && e.getKey().compareTo(marker) <= 0) continue;
            if (l.size() >= max + 1) break;
            l.add(e);
        }
        return l;
    }

    static String typeOf(String key) {
        String k = key.toLowerCase();
        if (k.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (k.endsWith(".ts")) return "video/mp2t";
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) return "image/jpeg";
        if (k.endsWith(".png")) return "image/png";
        if (k.endsWith(".mp4")) return "video/mp4";
        if (k.endsWith(".aac")) return "audio/aac";
        return "application/octet-stream";
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
