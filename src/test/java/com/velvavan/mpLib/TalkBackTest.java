package com.velvavan.mpLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Looper;

import com.velvavan.hourface.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {
    private static final int BUFFER = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private static final int TRIMMED = 29400;

    private MpTalkBack talkBack;
    private final BlockingQueue<String> talks = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        Host.registerStorage(500);
        Context context = RuntimeEnvironment.getApplication();
        String wav = context.getFilesDir() + "/mp_temp.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(300, 0));
        talkBack = new MpTalkBack(context);
        talkBack.setMPTalkbackListener(talks::add);
    }

    @After
    public void tearDown() {
        talkBack.stop();
    }

    /** The microphone: some quiet, then loud speech for the given number of reads, then quiet. */
    private static void speak(int speechReads) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                boolean speech = reads >= 3 && reads < 3 + speechReads;
                for (int i = 0; i < size / 2; i++) {
                    short sample = speech ? (short) (30000 * Math.sin(i * 0.2)) : 0;
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                reads++;
                return size;
            }
        });
    }

    /** Bytes kept of an utterance: the speech, the quiet read before the silence limit, less the trim. */
    private static int kept(int speechReads) {
        int quietReads = 44100 / BUFFER;
        return (speechReads + quietReads) * BUFFER - TRIMMED;
    }

    @Test
    public void speechEndedBySilenceIsWrittenPlayedBackAndReported() throws Exception {
        int speechReads = 88200 / BUFFER;
        speak(speechReads);
        talkBack.start();

        String wav = talks.poll(10, TimeUnit.SECONDS);
        assertEquals(44 + kept(speechReads), new File(wav).length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // playback ends
    }

    @Test
    public void anUtteranceShorterThanTheMinimumIsDropped() throws Exception {
        speak(22050 / BUFFER);
        talkBack.start();
        assertNull(talks.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void speedAndPitchAreHeldWithinTheirBounds() throws Exception {
        int speechReads = 88200 / BUFFER;
        speak(speechReads);
        talkBack.setVoiceSpeed(5.0f);
        talkBack.setVoicePitch(0.1f);
        talkBack.start();

        String wav = talks.poll(10, TimeUnit.SECONDS);
        int afterSpeed = (int) (kept(speechReads) / 1.7f);
        int afterPitch = (int) ((afterSpeed / 2) / 0.3f) * 2;
        assertEquals(44 + afterPitch, new File(wav).length());
    }
}
