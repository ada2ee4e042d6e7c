/*
 * Robolectric tests that put files on the app's external storage root, open the document or
 * package list from the main screen, and tap rows to upload them to the harness's receiver. Each
 * test builds its own AppHarness, which tearDown closes, and writes files with chosen sizes and
 * modified times. open connects and waits for the rows; send taps a row, answers the rename prompt
 * and compares the bytes the receiver stored with the local file. The tests check date headers,
 * row order and icons, which screen follows an upload, and what happens when a listed file is
 * deleted or an upload is cancelled.
 */
package com.belnenex.optoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.AppConstants;
import com.belnenex.optoma.activity.ControlActivity;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.activity.MirrorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

/**
 * Documents and APKs: the document and package tiles list the files on the phone's
 * storage, and a tapped one is uploaded to the receiver stand-in behind the progress ring.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /**
     * One day in milliseconds (86,400,000). A file stamped now minus DAY lands under the yesterday
     * header.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Each test assigns this before connecting, and tearDown closes it.
     */
    private AppHarness harness;

    @After
    public void tearDown() {
        harness.close();
    }

    /** The app's toasts are custom views holding their text. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown yet. A check like
        // getString(...).equals(toast()) then returns false, and waitFor keeps polling.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private static File file(String dir, String name, int size, long time) throws Exception {
        File file = new File(AppConstants.externalStorageRoot + "/" + dir, name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable for a given size while still
        // random-looking. Files of different sizes get different bytes.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        // The modified time decides which date header the list puts the file under and where it
        // sorts.
        file.setLastModified(time);
        return file;
    }

    /** Connects, opens the screen behind the tile and waits for its list. */
    private RecyclerView open(MainActivity main, int tile, int list, int rows) throws Exception {
        // Waits until the receiver has logged its reachability check, so the tile is tapped only
        // after the connection is up.
        AppHarness.waitFor(() -> harness.recorded("isReachable"));
        main.findViewById(tile).performClick();
        Activity screen = harness.startNext(main);
        RecyclerView view = screen.findViewById(list);
        // Counts row views, not files on disk: only the types the screen lists appear, and a date
        // header sits inside its row's view rather than in a row of its own.
        AppHarness.waitFor(() -> view.getChildCount() == rows);
        return view;
    }

    /** Taps the row, answers the first cast's prompt and waits for the upload to end. */
    private Intent send(RecyclerView list, int row, int rowId, File file) throws Exception {
        Activity screen = (Activity) list.getContext();
        list.getChildAt(row).findViewById(rowId).performClick();
        PhotoTest.answerRename();
        // A started activity marks the end of the upload. getNextStartedActivity below removes it,
        // so the next call's peek waits for a fresh one.
        AppHarness.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(harness.receiver.storage(), file.getName()).toPath()));
        // The progress dialog must be dismissed once the upload finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return shadowOf(screen).getNextStartedActivity();
    }

    private static int icon(RecyclerView list, int row) {
        ImageView icon = list.getChildAt(row).findViewById(R.id.iv_item_document_icon);
        // Gives the drawable resource the row's icon was created from, so it can be compared with
        // the R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void documentsSentThenMirrorOpens() throws Exception {
        // a receiver whose info says AIO- is server type 1: the mirror screen follows an upload
        harness = new AppHarness("--name", "Meeting room", "--host-mode", "--info", "AIO-100");
        PhotoTest.clearStorage();
        long now = System.currentTimeMillis();
        File report = file("Documents", "report.docx", 300_000, now);
        File slides = file("Documents/talks", "slides.pptx", 120_000, now - DAY);
        // notes.txt is written with today's date but must not be listed, which is checked below.
        file("Documents", "notes.txt", 100, now);
        // Two rows: report.docx, and slides.pptx from a subfolder, so the listing also searches
        // below Documents.
        RecyclerView list = open(harness.connect(), R.id.rl_main_document, R.id.rv_document, 2);
        List<String> texts = AppHarness.visibleTexts(list);
        assertEquals(list.getContext().getString(R.string.media_today), texts.get(0));
        // Texts run header, one other text, then the file name. So report.docx, the newest, sits
        // at index 2 under the today header at 0.
        assertEquals("report.docx", texts.get(2));
        assertEquals(texts.indexOf(list.getContext().getString(R.string.media_yesterday)) + 2, texts.indexOf("slides.pptx"));
        assertFalse(texts.contains("notes.txt"));
        assertEquals(R.drawable.ic_file_doc, icon(list, 0));
        assertEquals(R.drawable.ic_file_ppt, icon(list, 1));

        // Row 0 uploads report and row 1 uploads slides. Each upload must be followed by
        // MirrorActivity aimed at the receiver's loopback address.
        for (int row = 0; row < 2; row++) {
            Intent next = send(list, row, R.id.rl_item_document, row == 0 ? report : slides);
            assertEquals(MirrorActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("127.0.0.1", next.getStringExtra("com.belnenex.optoma.lib.extra.IP_ADDRESS"));
        }
        // the host-mode receiver granted each cast request, and opened each document
        assertTrue(harness.recorded("answer ") && harness.recorded("open "));
    }

    @Test
    public void apkSentThenControlOpens() throws Exception {
        harness = new AppHarness("--name", "Living room");
        PhotoTest.clearStorage();
        long now = System.currentTimeMillis();
        // old.apk is written first but carries an older date. It sorts after game.apk, which is
        // why row 0 is game.apk below.
        file("Download", "old.apk", 1000, now - DAY);
        File apk = file("Download", "game.apk", 500_000, now);
        RecyclerView list = open(harness.connect(), R.id.rl_main_package, R.id.rv_package, 2);
        List<String> texts = AppHarness.visibleTexts(list);
        assertEquals(texts.indexOf(list.getContext().getString(R.string.media_today)) + 2, texts.indexOf("game.apk"));
        assertEquals(texts.indexOf(list.getContext().getString(R.string.media_yesterday)) + 2, texts.indexOf("old.apk"));
        Intent next = send(list, 0, R.id.rl_item_package, apk);
        assertEquals(ControlActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes the check fail when the extra is missing.
        assertEquals(1, next.getIntExtra(AppConstants.extraSelectMode, 0));
    }

    @Test
    public void cancelAndFailure() throws Exception {
        harness = new AppHarness("--name", "Living room");
        PhotoTest.clearStorage();
        long now = System.currentTimeMillis();
        // 16,000,000 bytes keeps this upload running long enough for the cancel tap to land before
        // it completes.
        file("Documents", "big.pdf", 16_000_000, now);
        // One second older than big.pdf: both sit under today, with big.pdf first at row 0 and
        // gone.xlsx at row 1.
        File gone = file("Documents", "gone.xlsx", 1000, now - 1000);
        RecyclerView list = open(harness.connect(), R.id.rl_main_document, R.id.rv_document, 2);
        Activity screen = (Activity) list.getContext();
        // a document removed from the phone after it was listed
        gone.delete();
        list.getChildAt(1).findViewById(R.id.rl_item_document).performClick();
        PhotoTest.answerRename();
        // The failure is shown only as a toast.
        AppHarness.waitFor(() -> screen.getString(R.string.document_upload_failed).equals(toast()));

        // cancelled at once, before the upload got going
        list.getChildAt(0).findViewById(R.id.rl_item_document).performClick();
        Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload.isShowing());
        upload.findViewById(R.id.tv_document_cancel).performClick();
        // The cancel tap must dismiss the dialog at once, before any background work finishes.
        assertFalse(upload.isShowing());
        AppHarness.waitFor(() -> harness.recorded("cancelled "));
        // After the cancel no file named big.pdf may exist on the receiver, and neither upload may
        // have started a next screen.
        assertFalse(new File(harness.receiver.storage(), "big.pdf").exists());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }
}
