/**
 * Stand-in for the phone's sound output, a device the host does not serve: it plays nothing.
 * GameCanvas still decides which sound plays, when, and whether music is on; this only stands
 * where the data would be handed to the speaker.
 */
final class SoundOutput {

    static byte[] playing;
    static boolean looping;

    // Returns how long the sound lasts in milliseconds, taken from its size at 8000 bytes a
    // second.
    static int play(byte[] data, boolean loop) {
        playing = data;
        looping = loop;
        return data.length / 8;
    }

    static void stop() {
        playing = null;
        looping = false;
    }
}
