/*
 * Drives MpTalkBack with a scripted microphone. A ShadowAudioRecord source produces each sample
 * from a function, so speech followed by quiet makes the talkback end an utterance, write a WAV,
 * play it back and report its path. The listener puts reported paths into a blocking queue, and
 * tests wait on it with timeouts because that work runs off the test thread. Expected file sizes
 * are derived from BUFFER, the platform's minimum record buffer at 44.1 kHz mono 16-bit. Tests
 * assume each microphone read is BUFFER bytes, which is BUFFER / 2 samples. Idling the main looper
 * for 400 ms lets the 300 ms registered for the recorded file run out.
 */
package com.velvavan.mpLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;

import com.velvavan.hourface.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntUnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {
    private static final int BUFFER = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Bytes removed from every kept utterance, as kept subtracts.
     */
    private static final int TRIMMED = 29400;
    private static final int QUIET_READS = 3;

    private MpTalkBack talkBack;
    /**
     * Filled from whichever thread reports an utterance. poll with a timeout lets a test wait for
     * a report, or show that none came.
     */
    private final BlockingQueue<String> talks = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        Host.registerStorage(500);
        Context context = RuntimeEnvironment.getApplication();
        String wav = context.getFilesDir() + "/mp_temp.wav";
        // Gives the shadow player a 300 ms clip with no preparation delay for the path the
        // talkback writes to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(300, 0));
        talkBack = new MpTalkBack(context);
        talkBack.setMPTalkbackListener(talks::add);
    }

    @After
    public void tearDown() {
        // Stopping here keeps a worker or an open microphone from outliving the test.
        talkBack.stop();
    }

    /** The microphone: sample n of what it hears since it was opened. */
    private static void hear(IntUnaryOperator voice) {
        // The counter n lives in the source, so the waveform carries on across reads. Each sample
        // is written low byte first, and every read is filled to the full requested size.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size / 2; i++) {
                    short sample = (short) voice.applyAsInt(n++);
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }

    /** Three reads of quiet, then speech of ordinary level for the given number of reads, then quiet. */
    private static void speak(int speechReads) {
        // start and end are sample indices. For example, with a 4000-byte BUFFER, start is 6000
        // and speech covers speechReads × 2000 samples after it.
        int start = QUIET_READS * BUFFER / 2;
        int end = start + speechReads * BUFFER / 2;
        hear(n -> n >= start && n < end ? (int) (3000 * Math.sin(n * 0.2)) : 0);
    }

    /** Bytes kept of an utterance: the speech, the quiet read before the silence limit, less the trim. */
    private static int kept(int speechReads) {
        // 44100 bytes is 22050 samples, or half a second. Integer division counts only whole
        // reads. With a 4000-byte BUFFER and 22 speech reads, this gives 11 quiet reads and kept =
        // 33 × 4000 − 29400 = 102600.
        int quietReads = 44100 / BUFFER;
        return (speechReads + quietReads) * BUFFER - TRIMMED;
    }

    @Test
    public void speechEndedBySilenceIsWrittenPlayedBackAndReported() throws Exception {
        // 88200 bytes is one second of speech.
        int speechReads = 88200 / BUFFER;
        speak(speechReads);
        talkBack.start();

        String wav = talks.poll(10, TimeUnit.SECONDS);
        // The 44 bytes are the WAV header that comes before the samples.
        assertEquals(44 + kept(speechReads), new File(wav).length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // playback ends
    }

    @Test
    public void anUtteranceShorterThanTheMinimumIsDropped() throws Exception {
        // 22050 bytes is a quarter second. That is too short to be reported, so no path arrives
        // within 2 s.
        speak(22050 / BUFFER);
        talkBack.start();
        assertNull(talks.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void speedAndPitchAreHeldWithinTheirBounds() throws Exception {
        int speechReads = 88200 / BUFFER;
        speak(speechReads);
        // Both values are out of range. The expected size shows speed held at 1.7 and pitch at
        // 0.3. Continuing the 102600 example: 102600 / 1.7 gives 60352 bytes, which is 30176
        // samples; 30176 / 0.3 gives 100586 samples, which is 201172 bytes.
        talkBack.setVoiceSpeed(5.0f);
        talkBack.setVoicePitch(0.1f);
        talkBack.start();

        String wav = talks.poll(10, TimeUnit.SECONDS);
        int afterSpeed = (int) (kept(speechReads) / 1.7f);
        int afterPitch = (int) ((afterSpeed / 2) / 0.3f) * 2;
        assertEquals(44 + afterPitch, new File(wav).length());
    }

    private static boolean workerRuns() {
        // Looks in every live thread's stack for a frame of one of MpTalkBack's nested or
        // anonymous classes, which is how the worker shows up.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(MpTalkBack.class.getName() + "$"));
    }

    @Test
    public void stoppingWhileAnUtteranceIsPlayedBackEndsTheWorkerAndReleasesTheMicrophone() throws Exception {
        speak(88200 / BUFFER);
        Thread stopper = new Thread(talkBack::stop);
        // The create listener runs on the thread that makes the MediaPlayer. It starts the stopper
        // there and sleeps 300 ms, so stop() runs while playback is under way.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            stopper.start();                                 // the user stops while the worker plays back
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        talkBack.start();
        // The microphone is taken by reflection right after start, so it can be checked after stop
        // has released it.
        AudioRecord microphone = ReflectionHelpers.getField(talkBack, "mAudioRecord");

        assertNotNull(talks.poll(10, TimeUnit.SECONDS));
        stopper.join(5000);
        // A thread's end is not signalled, so the test polls for up to 3 s until no worker frames
        // remain.
        long end = System.currentTimeMillis() + 3000;
        while (workerRuns() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertFalse(workerRuns());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
    }

    @Test
    public void eachUtteranceReleasesThePlayerOfTheOneBefore() throws Exception {
        int first = QUIET_READS * BUFFER / 2;
        // Two one-second bursts, with the second starting 3 × 44100 samples after the first. That
        // leaves two quiet seconds between them, which is long enough to end the first utterance.
        int second = first + 3 * 44100;
        hear(n -> (n >= first && n < first + 44100) || (n >= second && n < second + 44100)
                ? (int) (3000 * Math.sin(n * 0.2)) : 0);
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        talkBack.start();

        assertNotNull(talks.poll(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // playback ends
        assertNotNull(talks.poll(10, TimeUnit.SECONDS));
        // When the second utterance is reported, the first player must already be in END, meaning
        // released.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getState());
        // Lets the second playback end before tearDown stops the talkback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void aFasterVoiceAveragesNeighbouringSixteenBitSamples() throws Exception {
        int start = QUIET_READS * BUFFER / 2;
        int end = start + 88200 / 2;
        // A sawtooth running from -15000 up to 14997. The sum of two neighbouring samples stays
        // far inside int range, and integer division by 2 gives the exact expected average.
        IntUnaryOperator voice = n -> n >= start && n < end ? 3 * (n % 10000) - 15000 : 0;
        hear(voice);
        talkBack.setVoiceSpeed(2.0f);
        talkBack.start();

        byte[] wav = Files.readAllBytes(Paths.get(talks.poll(10, TimeUnit.SECONDS)));
        ShortBuffer out = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int i = 0; i < out.limit(); i++) {
            // Output sample i averages input samples k and k + 1, where k = start + floor(1.7 ×
            // i). For example, i = 10 uses start + 17 and start + 18.
            int k = start + (int) (1.7f * i); // speed 2 is held at the maximum, 1.7
            assertEquals((voice.applyAsInt(k) + voice.applyAsInt(k + 1)) / 2, out.get(i));
        }
    }
}
