package com.belnenex.optoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belnenex.AppConstants;
import com.belnenex.client.ControlHub;
import com.belnenex.optoma.activity.MainActivity;
import com.belnenex.optoma.activity.ProgramActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program screen (ProgramActivity) opened from the main screen's program tile: the receiver
 * stand-in's apps, opened and uninstalled there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramTest {

    private AppHarness harness;
    private MainActivity main;
    /**
     * Every screen opened in a test, destroyed in tearDown if the test has not done so.
     */
    private final List<ActivityController<ProgramActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness("--name", "Living room");
        // A phone that has not listed this receiver's apps yet.
        new File(AppConstants.appListCacheDir).delete();
        main = harness.connect();
        // The test waits on the shared ControlHub instance until its controller is connected,
        // before any tile is tapped.
        AppHarness.waitFor(() -> ControlHub.getInstance(harness.app).getController().isConnected());
    }

    @After
    public void tearDown() {
        for (ActivityController<ProgramActivity> screen : opened) {
            // Some tests destroy a screen themselves, and destroying it twice is avoided.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        harness.close();
    }

    private ActivityController<ProgramActivity> open() {
        main.findViewById(R.id.rl_main_program).performClick();
        opened.add(Robolectric.buildActivity(ProgramActivity.class, shadowOf(main).getNextStartedActivity()).setup());
        return opened.get(opened.size() - 1);
    }

    private static List<String> names(RecyclerView grid) throws Exception {
        // The grid is read only once every item in its adapter has a child view, so the names come
        // out complete and in item order.
        AppHarness.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_item_program)).getText().toString());
        }
        return names;
    }

    private int count(String prefix) {
        int count = 0;
        for (String line : harness.receiver.record()) {
            count += line.startsWith(prefix) ? 1 : 0;
        }
        return count;
    }

    /** What a pull down on the list does: the spinner shows and the screen hears of it. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The private listener is read by reflection. Refreshing is set first, as a real pull
        // would, so callers can wait for it to turn off again.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void gridShowsOpensAndUninstallsReceiverApps() throws Exception {
        ActivityController<ProgramActivity> first = open();
        RecyclerView grid = first.get().findViewById(R.id.rv_program);
        assertEquals(Arrays.asList("Files", "Browser", "Media Player"), names(grid));
        // The grid has four columns.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        Bitmap icon = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.iv_item_program)).getDrawable()).getBitmap();
        assertEquals(0xff1e88e5, icon.getPixel(24, 24));
        assertTrue(new File(AppConstants.appListCacheDir).isFile());
        // One captureFrame line means the first open fetched the list once.
        assertEquals(1, count("captureFrame"));

        // A pull within the minute asks nothing of the receiver; a minute later (the screen's own
        // clock, set back) it lists again.
        SwipeRefreshLayout refresh = first.get().findViewById(R.id.srl_program);
        pull(refresh);
        AppHarness.waitFor(() -> !refresh.isRefreshing());
        assertEquals(1, count("captureFrame"));
        // lastLoadTime is static, hence the null target. Moving it 60 s back makes the next pull
        // count as a minute after the last load.
        Field loaded = ProgramActivity.class.getDeclaredField("lastLoadTime");
        loaded.setAccessible(true);
        loaded.set(null, System.currentTimeMillis() - 60000);
        pull(refresh);
        AppHarness.waitFor(() -> count("captureFrame") == 2 && !refresh.isRefreshing());

        // A tap opens the app on the receiver.
        grid.getChildAt(2).performClick();
        AppHarness.waitFor(() -> harness.recorded("app-open robolectric com.example.player"));

        // Reopened for the same receiver, the screen reads the saved list.
        first.get().findViewById(R.id.iv_program_back).performClick();
        first.pause().stop().destroy();
        RecyclerView reopened = open().get().findViewById(R.id.rv_program);
        assertEquals(Arrays.asList("Files", "Browser", "Media Player"), names(reopened));
        // The count stays at 2: the reopened screen read the saved list without asking the
        // receiver.
        assertEquals(2, count("captureFrame"));

        // A long press uninstalls it there and drops it here.
        reopened.getChildAt(1).performLongClick();
        AppHarness.waitFor(() -> reopened.getAdapter().getItemCount() == 2);
        assertTrue(harness.recorded("app-uninstall robolectric com.example.browser"));
        assertEquals(Arrays.asList("Files", "Media Player"), names(reopened));

        // The saved list still shows it; the receiver no longer has it to uninstall, so it stays.
        RecyclerView saved = open().get().findViewById(R.id.rv_program);
        assertEquals(Arrays.asList("Files", "Browser", "Media Player"), names(saved));
        saved.getChildAt(1).performLongClick();
        // The long press again checks a URL on the receiver. After a short sleep for any late
        // change, the list must still hold all three apps.
        AppHarness.waitFor(() -> count("isUrlReachable") == 2);
        Thread.sleep(100);
        assertEquals(Arrays.asList("Files", "Browser", "Media Player"), names(saved));
    }

    @Test
    public void truncatedListToastsFailure() throws Exception {
        ActivityController<ProgramActivity> first = open();
        names(first.get().findViewById(R.id.rv_program));
        first.pause().stop().destroy();
        // Cutting the last 10 bytes off the saved list must make the next screen show the failure
        // toast and leave its grid without an adapter.
        try (RandomAccessFile cache = new RandomAccessFile(AppConstants.appListCacheDir, "rw")) {
            cache.setLength(cache.length() - 10);
        }
        ProgramActivity second = open().get();
        AppHarness.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.program_list_failed),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(null, ((RecyclerView) second.findViewById(R.id.rv_program)).getAdapter());
    }
}
