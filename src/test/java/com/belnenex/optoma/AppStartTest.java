/*
 * Starts MainActivity against a ReceiverStub named "Living room" and advances the main looper
 * until that name is among the visible texts, because discovery runs off the main thread. It then
 * checks that the Wi-Fi name and the device list title are visible, prints every text, and draws
 * the decor view into a PNG. tearDown closes the harness, so its receiver and activity do not
 * reach the next test.
 */
package com.belnenex.optoma;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belnenex.optoma.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start as Android runs it (CustomApplication, then the launcher MainActivity), with the
 * receiver stand-in on this machine: prints the screen's texts and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private AppHarness harness;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void startShowsReceiversOnTheWifi() throws Exception {
        harness = new AppHarness("--name", "Living room");
        final MainActivity main = harness.start(MainActivity.class);
        AppHarness.waitFor(() -> AppHarness.visibleTexts(main.getWindow().getDecorView()).contains("Living room"));

        View root = main.getWindow().getDecorView();
        List<String> texts = AppHarness.visibleTexts(root);
        System.out.println("Screen texts: " + texts);
        // The shadow's SSID is set with quotes; this passes only if the screen shows it without
        // them.
        assertTrue(texts.contains("TestWifi"));
        assertTrue(texts.contains(main.getString(R.string.main_devices_title)));

        // NATIVE graphics mode makes draw produce real pixels. The bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the target directory must already exist under the working directory,
        // or opening the stream throws.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
