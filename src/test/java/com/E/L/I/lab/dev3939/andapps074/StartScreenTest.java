/*
 * Serves as both a screen check and a screenshot tool. For each matching launcher activity it
 * starts the screen through Host, waits until the list has rows, forces a layout at the window's
 * size, checks that rows exist and writes the drawn window as a PNG. A single Host is opened for
 * the whole loop, so every screen in a run shares it until it is closed at the end.
 */
package com.E.L.I.lab.dev3939.andapps074;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts each screen the launcher lists (or only the one named by
 * -Dscreen=NAME), waits for its tracks, and saves a picture of it as target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreenTest {

    @Test
    public void screensStartFromTheLauncherAndShowTheirTracks() throws Exception {
        // Null when no -Dscreen was given, which keeps every screen.
        String only = System.getProperty("screen");
        File folder = new File("target/screens");
        folder.mkdirs();
        try (Host host = new Host()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // Simple class name, so "x.y.MainActivity" gives "MainActivity". It is matched
                // against -Dscreen and used as the file name.
                String name = info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1);
                if (only != null && !only.equals(name)) {
                    continue;
                }
                Activity screen = host.start(Class.forName(info.activityInfo.name).asSubclass(Activity.class)).get();
                RecyclerView list = screen.findViewById(R.id.recycler);
                // Passed to host.run as a condition that holds once the adapter is set and reports
                // at least one item.
                host.run(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                View window = screen.getWindow().getDecorView();
                // Measuring and laying out at the window's own size with EXACTLY specs makes the
                // list place its rows before the child count is checked and the window drawn.
                window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
                window.layout(0, 0, window.getWidth(), window.getHeight());
                assertTrue(name + " shows no rows", list.getChildCount() > 0);
                Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(picture));
                try (OutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }
}
