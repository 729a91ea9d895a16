/*
 * Tests the ringtone service end to end under Robolectric. setUp writes a five-byte sound file
 * into a temporary folder, serves it from a local ShoutcastServer and registers a receiver that
 * records every answer the service broadcasts. Each test then sends the service an intent naming a
 * URL on that server and a ringtone type. It checks three things: what reached the content
 * resolver, which broadcasts came back, and which default sound RingtoneManager now reports.
 * tearDown stops the server so no test reuses another's socket.
 */
package com.mivorio.app400450.sixty.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application, shared by the service, the content resolver and
     * RingtoneManager, so state set by one is visible to the assertions.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast becomes the last segment of its action, a space and its error message, in
     * arrival order. A success with no message is recorded as "RINGTONE_SET null".
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Served as ring.mp3 and expected byte for byte in the media store's stream after a successful
     * run.
     */
    private final byte[] sound = {1, 2, 3, 4, 5};
    private ShoutcastServer server;

    @Before
    public void setUp() throws Exception {
        File files = folder.newFolder("files");
        Files.write(new File(files, "ring.mp3").toPath(), sound);
        // Port 0 lets the OS pick a free port, so tests read the address back through server.url
        // rather than fixing it.
        server = new ShoutcastServer(0, files).start();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Android matches an intent only if every category it carries is in the filter, so this
        // lets broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The greedy pattern removes everything up to the last dot, leaving only the final
                // action name. A missing extra comes back as null and is concatenated as the text
                // "null".
                answers.add(intent.getAction().replaceAll(".*\\.", "")
                        + " " + intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setSound(String path, int ringtoneType) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                new AudioItem(server.url(path), "Ring", "", AudioItem.TrackType.FILE));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "list");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
        // onHandleIntent is called directly on the created service, so the fetch and the write run
        // on the test thread before idle lets queued main-thread work, such as broadcast delivery,
        // run.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        AudioServiceTest.idle(10);
    }

    @Test
    public void setsAFileAsTheAlarmSound() {
        // The media store's file for its first entry: the device's part.
        Uri entry = Uri.parse("content://media/external/audio/media/1");
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Registering the stream makes anything the service writes to this URI land in the buffer,
        // so the test can compare the bytes.
        shadowOf(context.getContentResolver()).registerOutputStream(entry, stored);
        setSound("/files/ring.mp3", RingtoneManager.TYPE_ALARM);

        assertArrayEquals(sound, stored.toByteArray());
        assertEquals(List.of("RINGTONE_SET null"), answers);
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        // Only the requested type changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aFileThatCannotBeFetchedSetsNothing() {
        // The server has no such file, so the service cannot fetch it.
        setSound("/files/missing.mp3", RingtoneManager.TYPE_RINGTONE);

        // Exactly one ERROR broadcast, with a message that names the item's title "Ring".
        assertEquals(List.of("ERROR Unable to set Ring as the sound"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
