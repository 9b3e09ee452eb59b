/*
 * Runs the app through AppHost under Robolectric with native graphics, so drawing the window
 * produces real pixels. It waits until the host's server has recorded at least one trace and
 * AppHost reports images shown, then reads the screen's state from the live activity. The finally
 * block stops the host even when the wait, a lookup or the PNG write throws.
 */
package com.m4399.preload.tiandao;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.m4399.preload.shwx.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README: mvn -B -q test -Dtest=Start): the host's part, then what the screen
 * shows, printed, and the window saved as target/start.png. The normal test run skips this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class Start {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        // AppHost is given a fresh temporary folder, so each run starts with an empty "served"
        // directory that JUnit deletes afterwards.
        AppHost host = new AppHost(folder.newFolder("served"), 3 * 1048576 + 4321);
        try {
            MainActivity activity = host.launch();
            // Both parts of the condition must hold before anything is read, so the printout
            // describes the screen after the first trace and the images, not mid-load.
            AppHost.await(() -> host.server.traces().size() > 0 && AppHost.imagesShown(activity), 30000);

            View button = activity.findViewById(R.id.start_download);
            String toast = ShadowToast.getTextOfLatestToast();
            System.out.println("server:          " + host.server.url());
            System.out.println("game name:       " + text(activity, R.id.game_name));
            System.out.println("download button: " + text(activity, R.id.start_download)
                    + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
            // The progress text is printed in quotes so an empty string still shows, followed by
            // the bar's progress over its maximum.
            System.out.println("progress:        \"" + AppHost.progressText(activity) + "\" "
                    + activity.mProgressBar.getProgress() + "/" + activity.mProgressBar.getMax());
            System.out.println("toast:           " + (toast == null ? "(none)" : toast));
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's current size; a zero width or height would make
            // createBitmap throw, so the window must already be laid out here.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot:      " + png.getAbsolutePath());
        } finally {
            host.stop();
        }
    }

    /**
     * The cast requires the id to name a TextView; any other view type throws ClassCastException.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
