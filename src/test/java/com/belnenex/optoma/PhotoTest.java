package com.belnenex.optoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belnenex.AppConstants;
import com.belnenex.optoma.activity.ImageActivity;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.activity.PhotoActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Photos: the photo tile lists the albums on the phone's storage, and a tapped photo is
 * shown on the receiver stand-in with its zoom and the strokes drawn over it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private AppHarness harness;

    /**
     * The three camera photos in the order they were written, compared byte for byte with the
     * receiver's copies.
     */
    private File[] camera;

    @After
    public void tearDown() {
        // Every test here calls openPhotos, so harness is always set by teardown.
        harness.close();
    }

    /** Empties the phone's storage, which other tests in this process may have filled. */
    static void clearStorage() throws Exception {
        Path root = new File(AppConstants.externalStorageRoot).toPath();
        if (Files.exists(root)) {
            // In reverse order a folder's contents come before the folder, e.g.
            // .../DCIM/Camera/a.jpg before .../DCIM/Camera. Files are therefore deleted before the
            // folders holding them, and the root itself is kept.
            try (Stream<Path> paths = Files.walk(root)) {
                paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(root)).forEach(path -> path.toFile().delete());
            }
        }
    }

    /** Answers the first cast's rename prompt, if the app shows it. */
    static void answerRename() {
        // The prompt only appears on some runs, so a missing or hidden dialog is skipped.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Idling the main looper runs whatever the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File image(String dir, String name, long time) throws Exception {
        File file = new File(dir, name);
        // Missing album folders are created first. A failure shows up when the file is written.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The colour's alpha is forced opaque and its RGB comes from the low 24 bits of the name's
        // hash, so each file's picture follows from its name.
        bitmap.eraseColor(0xff000000 | name.hashCode());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The modification time is set after the write, since writing would overwrite it. The list
        // view's date headings and the photo order depend on these times.
        file.setLastModified(time);
        return file;
    }

    /** A camera album of three photos (today, and two of three days ago) and a Trips album of two. */
    private MainActivity openPhotos() throws Exception {
        harness = new AppHarness("--name", "Living room");
        clearStorage();
        // On a phone the camera folder is under the storage root; Robolectric puts it elsewhere.
        AppConstants.dcimPath = AppConstants.externalStorageRoot + "/DCIM";
        long now = System.currentTimeMillis();
        String cam = AppConstants.dcimPath + "/Camera", trips = AppConstants.externalStorageRoot + "/Pictures/Trips";
        // b and c are both three days old, with c one second older, so the camera album runs a, b,
        // c from newest to oldest.
        camera = new File[]{image(cam, "a.jpg", now), image(cam, "b.jpg", now - 3 * DAY), image(cam, "c.jpg", now - 3 * DAY - 1000)};
        image(trips, "d.jpg", now);
        image(trips, "e.jpg", now - DAY);
        MainActivity main = harness.connect();
        AppHarness.waitFor(() -> harness.recorded("isReachable"));
        main.findViewById(R.id.rl_main_photo).performClick();
        return main;
    }

    /** One touch event: the action, then x and y of each finger. */
    private static void touch(View view, long time, int action, float... xy) {
        // Each finger takes two values. An odd last value is ignored by the integer division.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The arguments are: down time fixed at 1000, event time, action, pointer count, pointers,
        // coordinates, then zero meta and button state, precision 1 × 1, and zero device, edge
        // flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(1000, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** One finger from (x0, y0) to (x1, y1) in ten moves. */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Events run from 1000 to 1110 ms, 10 ms apart, each move a tenth of the way. For example,
        // dragging from 0.9w to 0.1w moves 0.08w per step.
        touch(view, 1000, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(view, 1000 + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(view, 1110, MotionEvent.ACTION_UP, x1, y1);
    }

    /** The colour the view shows at that point when it is next drawn. */
    private static int drawn(View view, float x, float y) {
        // The whole view is drawn into a fresh bitmap, and the rounded point picks the nearest
        // pixel.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel(Math.round(x), Math.round(y));
    }

    private String last(String prefix) {
        // The record is scanned from the end, so the newest matching line wins. null means no line
        // has the prefix yet.
        List<String> record = harness.receiver.record();
        for (int i = record.size() - 1; i >= 0; i--) {
            if (record.get(i).startsWith(prefix)) {
                return record.get(i);
            }
        }
        return null;
    }

    private JsonObject transform() {
        String line = last("applyTransform");
        // The JSON starts at the first '{' of the line, after the call's name and other words. The
        // method expects at least one applyTransform line to exist.
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    @Test
    public void browseAlbums() throws Exception {
        MainActivity main = openPhotos();
        // The activity is built from the intent MainActivity started, through a controller, so the
        // test can destroy it later and reopen the tile.
        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        PhotoActivity photo = controller.get();
        RecyclerView grid = photo.findViewById(R.id.rv_photo_grid);
        // The camera album is listed first, so its three photos fill the grid.
        AppHarness.waitFor(() -> grid.getChildCount() == 3);
        assertTrue(AppHarness.visibleTexts(photo.findViewById(R.id.tv_photo_title)).contains("Camera(3)"));

        photo.findViewById(R.id.tv_photo_title).performClick();
        ListView albums = photo.findViewById(R.id.lv_photo_album);
        AppHarness.waitFor(() -> albums.getChildCount() == 2);
        assertEquals(List.of("Camera(3)", "Trips(2)"), AppHarness.visibleTexts(albums));
        // Position 1 of the album list is Trips.
        albums.performItemClick(albums.getChildAt(1), 1, 1);
        AppHarness.waitFor(() -> grid.getChildCount() == 2);
        assertTrue(AppHarness.visibleTexts(photo.findViewById(R.id.tv_photo_title)).contains("Trips(2)"));

        // the list shows the photos under their dates; the choice outlives the screen
        photo.findViewById(R.id.iv_photo_display).performClick();
        RecyclerView list = photo.findViewById(R.id.rv_photo_list);
        AppHarness.waitFor(() -> list.isShown() && list.getChildCount() == 2);
        List<String> texts = AppHarness.visibleTexts(list);
        // In the list, each photo's name comes two visible texts after its date heading: d.jpg
        // under today, e.jpg under yesterday.
        assertEquals(texts.indexOf(photo.getString(R.string.media_today)) + 2, texts.indexOf("d.jpg"));
        assertEquals(texts.indexOf(photo.getString(R.string.media_yesterday)) + 2, texts.indexOf("e.jpg"));
        // Destroying the screen and tapping the tile again must still open in list mode.
        controller.pause().stop().destroy();
        main.findViewById(R.id.rl_main_photo).performClick();
        assertTrue(harness.startNext(main).findViewById(R.id.rv_photo_list).isShown());
    }

    @Test
    public void showPhotoOnReceiver() throws Exception {
        MainActivity main = openPhotos();
        PhotoActivity photo = (PhotoActivity) harness.startNext(main);
        RecyclerView grid = photo.findViewById(R.id.rv_photo_grid);
        AppHarness.waitFor(() -> grid.getChildCount() == 3);
        // Grid child 1 of the camera album is b.jpg, as the later check on the last show line
        // confirms.
        grid.getChildAt(1).performClick();
        answerRename();
        ImageActivity image = (ImageActivity) harness.startNext(photo);
        // the tapped photo reaches the receiver with its neighbours, and is shown
        AppHarness.waitFor(() -> last("show ") != null && last("stored").contains(" c.jpg "));
        assertTrue(last("show ").endsWith(" b.jpg"));
        for (File file : camera) {
            assertArrayEquals(Files.readAllBytes(file.toPath()),
                    Files.readAllBytes(new File(harness.receiver.storage(), file.getName()).toPath()));
        }
        ViewPager pager = image.findViewById(R.id.vp_image);
        // Gestures go to the pager's parent frame, which takes the swipes, zooms and pen strokes.
        View frame = (View) pager.getParent();
        int w = pager.getWidth(), h = pager.getHeight();
        // A leftward swipe across most of the width moves to the next page, c.jpg.
        drag(frame, w * 0.9f, h / 2f, w * 0.1f, h / 2f);
        AppHarness.waitFor(() -> last("show ").endsWith(" c.jpg"));
        // Twenty rounds of 50 ms with a computeScroll each drive the pager's scroller for a second
        // of looper time.
        for (int i = 0; i < 20; i++) {
            // the frames that let the pager settle on the page, which Robolectric does not draw
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }

        // two fingers spread apart zoom in about the middle; one finger then pans
        int second = MotionEvent.ACTION_POINTER_INDEX_MASK & (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The fingers start at 0.3 and 0.7 of each side and spread by 0.02 per step, reaching 0.1
        // and 0.9. Their gap doubles while the midpoint stays at the centre, so the scale should
        // pass 1.5 with an x offset near 0.
        touch(frame, 2000, MotionEvent.ACTION_DOWN, w * 0.3f, h * 0.3f);
        for (int i = 0; i <= 10; i++) {
            float d = i * 0.02f;
            touch(frame, 2010 + 10 * i, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE,
                    w * (0.3f - d), h * (0.3f - d), w * (0.7f + d), h * (0.7f + d));
        }
        touch(frame, 2200, MotionEvent.ACTION_POINTER_UP | second, w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f);
        touch(frame, 2210, MotionEvent.ACTION_UP, w * 0.1f, h * 0.1f);
        JsonObject zoom = transform();
        assertTrue(zoom.get("scale").getAsFloat() > 1.5f);
        assertEquals(0, zoom.get("x").getAsFloat(), 0.01f);
        // A one-finger drag up and left by 0.1 of each side pans the zoomed photo. The scale must
        // stay the same and x must go below -0.05.
        drag(frame, w * 0.5f, h * 0.5f, w * 0.4f, h * 0.4f);
        JsonObject pan = transform();
        assertEquals(zoom.get("scale").getAsFloat(), pan.get("scale").getAsFloat(), 0.001f);
        assertTrue(pan.get("x").getAsFloat() < -0.05f);

        // the pen: two strokes, undo the last, then clear from the long press on undo
        image.findViewById(R.id.iv_image_paint).performClick();
        View pen = image.findViewById(R.id.pv_image);
        drag(frame, w * 0.4f, h * 0.4f, w * 0.6f, h * 0.6f);
        // (0.45, 0.45) lies on the first stroke, which runs from 0.4 to 0.6 on both axes.
        assertEquals(Color.RED, drawn(pen, w * 0.45f, h * 0.45f));
        drag(frame, w * 0.6f, h * 0.4f, w * 0.4f, h * 0.6f);
        // The second stroke crosses the first. Its last gesture line reports action 1, the lift.
        assertTrue(last("onGesture").contains("\"action\":1"));
        assertTrue(last("strokes").endsWith(" 2"));
        image.findViewById(R.id.iv_image_undo).performClick();
        assertTrue(last("strokes").endsWith(" 1"));
        // The remaining first stroke still covers (0.45, 0.45). The undone stroke, which ran from
        // (0.6, 0.4) to (0.4, 0.6), never passed there.
        assertEquals(Color.RED, drawn(pen, w * 0.45f, h * 0.45f));
        // A long press on undo offers to clear; the popup's click leaves no strokes.
        image.findViewById(R.id.iv_image_undo).performLongClick();
        PopupWindow popup = shadowOf(harness.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().performClick();
        assertTrue(last("strokes").endsWith(" 0"));

        image.findViewById(R.id.iv_image_back).performClick();
        // Going back must tell the receiver to stop showing photos.
        AppHarness.waitFor(() -> harness.recorded("stop-photos"));
    }
}
