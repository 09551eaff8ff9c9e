/*
 * Stand-in helper: writes the small audio files that the audio Bible API stand-in serves (in place
 * of a recorded reading) and reads the length of an uploaded WAV for the Aero alignment stand-in.
 * 8 kHz, 8-bit mono PCM: one tone per verse, its pitch rising with the verse number, then a short
 * silence, so that a verse's audio starts at (verse - first) * VERSE_SECONDS.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Wav {
    public static final int RATE = 8000;
    public static final double TONE_SECONDS = 0.4;
    public static final double VERSE_SECONDS = 0.5;

    private Wav() {
    }

    /** Audio for verses first..last (inclusive). */
    public static byte[] verses(int first, int last) {
        int perVerse = (int) (RATE * VERSE_SECONDS);
        int toneSamples = (int) (RATE * TONE_SECONDS);
        int count = Math.max(0, last - first + 1);
        byte[] pcm = new byte[perVerse * count];
        for (int v = 0; v < count; v++) {
            double freq = 300 + 40 * ((first + v) % 20);
            for (int i = 0; i < perVerse; i++) {
                double s = i < toneSamples ? Math.sin(2 * Math.PI * freq * i / RATE) * 0.6 : 0;
                pcm[v * perVerse + i] = (byte) (128 + (int) Math.round(s * 127));
            }
        }
        return wrap(pcm);
    }

    /** Audio of the given length whose tone is taken from a name (for a file of a static folder). */
    public static byte[] named(String name, double seconds) {
        int samples = (int) (RATE * seconds);
        double freq = 250 + Math.floorMod(name.hashCode(), 500);
        byte[] pcm = new byte[samples];
        for (int i = 0; i < samples; i++) {
            pcm[i] = (byte) (128 + (int) Math.round(Math.sin(2 * Math.PI * freq * i / RATE) * 0.5 * 127));
        }
        return wrap(pcm);
    }

    private static byte[] wrap(byte[] pcm) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        header.put("data".getBytes()).putInt(pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
        out.write(header.array(), 0, 44);
        out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }

    /**
     * Seconds of audio in a WAV file's bytes, from its byte rate and data size; for other files, the
     * size taken as 16 kB per second (a 128 kbit/s MP3).
     */
    public static double seconds(byte[] file) {
        if (file.length >= 44 && new String(file, 0, 4).equals("RIFF") && new String(file, 8, 4).equals("WAVE")) {
            ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            int byteRate = 0;
            int pos = 12;
            while (pos + 8 <= file.length) {
                String id = new String(file, pos, 4);
                int size = b.getInt(pos + 4);
                if (id.equals("fmt ")) {
                    byteRate = b.getInt(pos + 12);
                } else if (id.equals("data") && byteRate > 0) {
                    return Math.min(size, file.length - pos - 8) / (double) byteRate;
                }
                pos += 8 + Math.max(size, 0) + (size & 1);
            }
        }
        return file.length / 16000.0;
    }
}
