package com.ralnoro.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Media for the server replacement's seeded posts (see WeShowServer), made when it starts: a one-second
 * HLS clip in the uploads' format (27 fps, stereo sound) and one-second HLS tones made by the machine's
 * ffmpeg, and small JPEG/PNG pictures drawn in code. Made once per JVM and kept in memory.
 */
final class SeedMedia {
    private static final Map<String, Map<String, byte[]>> hlsCache = new HashMap<>();

    private SeedMedia() {
    }

    /** A tiny HLS stream, file name to bytes (play.m3u8 and its segments); empty when ffmpeg fails. */
    static synchronized Map<String, byte[]> hls(String kind, int tone) {
        String key = kind + tone;
        Map<String, byte[]> cached = hlsCache.get(key);
        if (cached != null) return cached;
        Map<String, byte[]> files = new HashMap<>();
        try {
            File dir = Files.createTempDirectory("weshow-seed").toFile();
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
            if (kind.equals("video")) {
                cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=180x320:rate=27:duration=1",
                        "-f", "lavfi", "-i", "sine=frequency=" + tone + ":duration=1",
                        "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ar", "44100", "-ac", "2"));
            } else {
                cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=" + tone + ":duration=1"));
            }
            cmd.addAll(Arrays.asList("-c:a", "aac", "-b:a", "32k", "-shortest", "-f", "hls", "-hls_time", "1",
                    "-hls_list_size", "0", "-hls_segment_filename", new File(dir, "seg%d.ts").getPath(),
                    new File(dir, "play.m3u8").getPath()));
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String log = new String(WeShowServer.readAll(p.getInputStream()));
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                System.err.println("WeShowServer: ffmpeg failed: " + log);
            } else {
                for (File f : dir.listFiles()) files.put(f.getName(), Files.readAllBytes(f.toPath()));
            }
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        } catch (IOException | InterruptedException e) {
            System.err.println("WeShowServer: cannot run ffmpeg: " + e);
        }
        hlsCache.put(key, files);
        return files;
    }

    /** A small picture: a coloured ground with n white bars, as JPEG ("jpg") or PNG ("png"). */
    static byte[] picture(int n, int hue, int width, int height, String format) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((hue % 12) / 12f, 0.5f, 0.9f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        int bar = Math.max(2, width / (2 * n + 1));
        for (int i = 0; i < n; i++) g.fillRect(bar * (2 * i + 1), height / 3, bar, height / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format.equals("png") ? "png" : "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
