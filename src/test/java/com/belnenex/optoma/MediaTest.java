/*
 * Robolectric tests, with native graphics, of MediaActivity as opened from the main screen's media
 * tile. media writes small files under the storage root and registers a duration, an optional
 * title and an optional coloured frame with ShadowMediaMetadataRetriever, keyed by absolute path.
 * The tests check the texts and thumbnails of the video grid and list, the thumbnail cache and
 * list mode across a restart, and the audio list's letter groups and IndexBar jump. They also
 * check the play, volume and stop commands the receiver logs. clearStorage runs before each test;
 * tearDown destroys a hand-built MediaActivity and closes the harness.
 */
package com.belnenex.optoma;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.AppConstants;
import com.belnenex.client.ControlHub;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.activity.MediaActivity;
import com.belnenex.optoma.adapter.AudioAdapter;
import com.belnenex.optoma.bean.AudioItem;
import com.belnenex.optoma.view.IndexBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The media screen (MediaActivity) opened from the main screen's media tile: the phone's videos and
 * audio, and playing them on the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    /**
     * One day in milliseconds (86,400,000). Used to date a video three days back.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private AppHarness harness;
    /**
     * Set only by browseShowsVideosAndAudio, which builds MediaActivity itself to control its
     * lifecycle. The other tests leave it null.
     */
    private ActivityController<MediaActivity> first;

    /** AppConstants keeps the first test's storage folder for the process: each test starts it empty. */
    @Before
    public void clearStorage() throws IOException {
        File root = new File(AppConstants.externalStorageRoot);
        if (root.exists()) {
            try (Stream<Path> files = Files.walk(root.toPath())) {
                // Reverse order lists children before their folders, so each folder is empty by
                // the time it is deleted. The root itself is kept.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(f -> !f.equals(root)).forEach(File::delete);
            }
        }
    }

    @After
    public void tearDown() {
        // browseShowsVideosAndAudio destroys its activity itself, so this is skipped when that
        // already happened.
        if (first != null && !first.get().isDestroyed()) {
            first.pause().stop().destroy();
        }
        harness.close();
    }

    /** A file on the phone's storage; the host's media reader gets its duration, title and frame. */
    private static void media(String path, long modified, long durationMs, String title, int color) throws IOException {
        File file = new File(AppConstants.externalStorageRoot, path);
        file.getParentFile().mkdirs();
        // The path's bytes serve as content, so each file is small and distinct. Only the
        // registered metadata gives it a duration or a picture.
        Files.write(file.toPath(), path.getBytes());
        file.setLastModified(modified);
        String name = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(name, METADATA_KEY_DURATION, String.valueOf(durationMs));
        // With no title the audio list shows and sorts by the file name; zebra.mp3 below is an
        // example.
        if (title != null) {
            ShadowMediaMetadataRetriever.addMetadata(name, METADATA_KEY_TITLE, title);
        }
        // A color of 0 marks audio, which gets no size and no frame.
        if (color != 0) {
            ShadowMediaMetadataRetriever.addMetadata(name, METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(name, METADATA_KEY_VIDEO_HEIGHT, "48");
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            // The time is in microseconds, at the middle of the clip. For beach.mp4, 65,000 ms
            // gives 65,000,000 / 2 = 32,500,000 µs.
            ShadowMediaMetadataRetriever.addFrame(name, durationMs * 1000 / 2, frame);
        }
    }

    private static void makeMedia() throws IOException {
        long now = System.currentTimeMillis();
        // Durations: 65,000 ms shows as 01:05 and 3,725,000 ms as 1:02:05. beach.mp4 is three days
        // old; party.mp4 is newest and comes first.
        media("Movies/beach.mp4", now - 3 * DAY, 65000, null, Color.RED);
        media("Movies/party.mp4", now, 3725000, null, Color.BLUE);
        media("Music/zebra.mp3", now, 61000, null, 0);
        media("Music/song.mp3", now, 5000, "apple", 0);
    }

    private MediaActivity openMedia(MainActivity main) throws Exception {
        main.findViewById(R.id.rl_main_media).performClick();
        MediaActivity media = (MediaActivity) harness.startNext(main);
        final RecyclerView grid = media.findViewById(R.id.rv_media_video_grid);
        final RecyclerView list = media.findViewById(R.id.rv_media_video_list);
        // Grid and list children are added together, so this works whichever display mode the
        // screen restored.
        AppHarness.waitFor(() -> grid.getChildCount() + list.getChildCount() == 2);
        return media;
    }

    private static int thumbColor(View item, int id) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) item.findViewById(id)).getDrawable()).getBitmap();
        // A 64-pixel-wide bitmap is the registered frame. Any other bitmap gives 0, which matches
        // no test colour. Pixel (1,1) carries the erase colour.
        return bitmap.getWidth() == 64 ? bitmap.getPixel(1, 1) : 0;
    }

    private static View item(MediaActivity media, int list, int position) {
        // Returns null for a position that is not laid out yet, so callers wait on the child count
        // first.
        return ((RecyclerView) media.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void browseShowsVideosAndAudio() throws Exception {
        harness = new AppHarness("--name", "Living room");
        makeMedia();
        MainActivity main = harness.connect();
        main.findViewById(R.id.rl_main_media).performClick();
        // Building from the started intent hands the activity's lifecycle to first, so it can be
        // destroyed and reopened below.
        first = Robolectric.buildActivity(MediaActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MediaActivity media = first.get();

        // Newest first, one date header each, durations, thumbnails made from the videos and cached.
        final RecyclerView grid = media.findViewById(R.id.rv_media_video_grid);
        AppHarness.waitFor(() -> grid.getChildCount() == 2);
        final View party = item(media, R.id.rv_media_video_grid, 0);
        final View beach = item(media, R.id.rv_media_video_grid, 1);
        AppHarness.waitFor(() -> thumbColor(party, R.id.iv_item_video_grid_icon) == Color.BLUE
                && thumbColor(beach, R.id.iv_item_video_grid_icon) == Color.RED);
        // beach.mp4 is three days old, so its header shows this date rather than Today.
        String beachDate = new java.text.SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() - 3 * DAY);
        assertEquals(Arrays.asList("Media", "Videos", "Music", "Today", "1:02:05", "Cast", beachDate, "01:05", "Cast"), AppHarness.visibleTexts(media.getWindow().getDecorView()));
        // One cached thumbnail file per video.
        assertEquals(2, new File(AppConstants.videoCacheDir).list().length);

        // Audio by letter: the title's first letter, else the file name's.
        media.findViewById(R.id.tv_media_audio).performClick();
        final RecyclerView audio = media.findViewById(R.id.rv_media_audio);
        AppHarness.waitFor(() -> audio.getChildCount() == 2);
        // song.mp3 is titled apple, so it sorts under A and shows its title and 00:05. zebra.mp3
        // has no title, so it shows its file name under Z and 61,000 ms as 01:01.
        assertEquals(Arrays.asList("Media", "Videos", "Music", "A", "Cast", "apple", "00:05", "Z", "Cast", "zebra.mp3", "01:01"),
                AppHarness.visibleTexts(media.getWindow().getDecorView()));
        media.findViewById(R.id.tv_media_video).performClick();

        // List view, kept over a restart of the screen; the thumbnails now come from the cache.
        media.findViewById(R.id.iv_media_display).performClick();
        final RecyclerView list = media.findViewById(R.id.rv_media_video_list);
        AppHarness.waitFor(() -> list.getChildCount() == 2);
        assertTrue(AppHarness.visibleTexts(media.getWindow().getDecorView()).containsAll(Arrays.asList("party.mp4", "beach.mp4")));
        media.findViewById(R.id.iv_media_back).performClick();
        first.pause().stop().destroy();
        // With the metadata cleared, any thumbnail after the reopen can only come from the cache.
        ShadowMediaMetadataRetriever.reset();
        media = openMedia(main);
        // The grid stays hidden after the restart, so list mode was kept.
        assertEquals(View.GONE, media.findViewById(R.id.rv_media_video_grid).getVisibility());
        final View listed = item(media, R.id.rv_media_video_list, 0);
        AppHarness.waitFor(() -> thumbColor(listed, R.id.iv_item_video_list_icon) == Color.BLUE);
    }

    private int count(String prefix) {
        int count = 0;
        for (String line : harness.receiver.record()) {
            // Counts the receiver's logged lines that start with the prefix.
            count += line.startsWith(prefix) ? 1 : 0;
        }
        return count;
    }

    /** Until the upload's thread has handed its result to MediaService. */
    private static boolean uploaded() {
        // Thread.getAllStackTraces lists live threads. While one named uploadFile is alive, the
        // upload has not finished.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("uploadFile")) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void tapPlaysOnReceiverAndDisconnectStopsIt() throws Exception {
        harness = new AppHarness("--name", "Living room", "--host-mode");
        makeMedia();
        MainActivity main = harness.connect();
        // Waits for the controller to connect, so the taps below reach the receiver.
        AppHarness.waitFor(() -> ControlHub.getInstance(harness.app).getController().isConnected());
        MediaActivity media = openMedia(main);

        item(media, R.id.rv_media_video_grid, 0).findViewById(R.id.rl_item_video_grid).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        if (rename != null && rename.isShowing()) { // the first cast asks for the phone's name
            rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        AppHarness.waitFor(() -> harness.recorded("play robolectric party.mp4"));
        // The video logs volume type 3; the audio tap below logs type 2.
        assertTrue(harness.recorded("setVolume robolectric {\"type\":3}"));

        media.findViewById(R.id.tv_media_audio).performClick();
        final RecyclerView audio = media.findViewById(R.id.rv_media_audio);
        AppHarness.waitFor(() -> audio.getChildCount() == 2);
        // Row 1 is zebra.mp3, because apple sorts to row 0.
        item(media, R.id.rv_media_audio, 1).findViewById(R.id.rl_item_audio).performClick();
        // Also waits for the upload thread to end, so the disconnect below does not race it.
        AppHarness.waitFor(() -> harness.recorded("play robolectric zebra.mp3") && uploaded());
        assertTrue(harness.recorded("setVolume robolectric {\"type\":2}"));

        // Disconnecting stops what plays: MediaService.stopPlayback's stop follows the one for photos.
        media.findViewById(R.id.iv_media_back).performClick();
        // Leaving the media screen alone sends no stop; the disconnect then sends two.
        assertEquals(0, count("stop robolectric"));
        main.findViewById(R.id.tv_main_disconnect).performClick();
        assertEquals(2, count("stop robolectric"));
    }

    @Test
    public void audioSortsByLetterAndIndexBarJumps() throws Exception {
        // With no arguments and no connect call, this phone stays unconnected, which the last
        // check relies on.
        harness = new AppHarness((String[]) null);
        long now = System.currentTimeMillis();
        media("Music/9 lives.mp3", now, 1000, null, 0);
        // Writes b9 down to b0, plus an escaped name for each index, in descending order so the
        // list must sort them. With the name that starts with 9, that makes 21 files.
        for (int i = 9; i >= 0; i--) {
            media("Music/b" + i + ".mp3", now, 1000, null, 0);
            media("Music/\u82f9\u679c" + i + ".mp3", now, 1000, null, 0);
        }
        MainActivity main = harness.start(MainActivity.class);
        main.findViewById(R.id.rl_main_media).performClick();
        MediaActivity media = (MediaActivity) harness.startNext(main);
        media.findViewById(R.id.tv_media_audio).performClick();
        final RecyclerView audio = media.findViewById(R.id.rv_media_audio);
        AppHarness.waitFor(() -> audio.getAdapter().getItemCount() == 21 && audio.getChildCount() > 0);
        // b0..b9 under B, the Chinese titles under their pinyin P, and "#" last.
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            AudioItem item = ((AudioAdapter) audio.getAdapter()).getAudioItem(i);
            if (item.isFirst()) {
                headers.add(item.getLetter() + ":" + i + ":" + item.getTitle());
            }
        }
        // Each entry is letter:position:title. The B group starts at 0, the escaped titles' group
        // at 10, and "#" holds the name starting with a digit, last at 20.
        assertEquals(Arrays.asList("B:0:b0.mp3", "P:10:\u82f9\u679c0.mp3", "#:20:9 lives.mp3"), headers);

        // Touching C, which no title starts with, jumps to the next letter present.
        IndexBar bar = media.findViewById(R.id.ib_media_audio);
        // The bar height divided by the letter count is an int division giving one slot's height.
        // Times 2.5 puts y in the middle of the third slot.
        float y = bar.getHeight() / IndexBar.LETTERS.length * 2.5f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        // The list must scroll so that the first row under P, position 10, is at the top. The
        // bar's letter must also become P.
        AppHarness.waitFor(() -> ((LinearLayoutManager) audio.getLayoutManager()).findFirstVisibleItemPosition() == 10);
        assertEquals("P", bar.getLetter());

        // Not connected: a tap plays nothing.
        item(media, R.id.rv_media_audio, 10).findViewById(R.id.rl_item_audio).performClick();
        // Idling runs the posted work, so the not-connected toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(media.getString(R.string.device_not_connected), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
