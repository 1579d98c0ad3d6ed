package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn -Pstart test): Robolectric as the host starts the application from the
 * manifest and the launcher activity from its launcher intent, prints the rows of the document
 * list and writes a screenshot of the screen to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Background tasks run on their own threads, as on a device; their results arrive through the
        // main looper.
        for (int i = 0; i < 20; i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }

        System.out.println("== " + context.getClass().getSimpleName() + " started " + activity.getClass().getSimpleName());
        System.out.println("== " + activity.getTitle());
        ListView listView = activity.findViewById(R.id.listView);
        ListAdapter adapter = listView.getAdapter();
        int rows = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < rows; i++)
        {
            View row = adapter.getView(i, null, listView);
            System.out.println("row " + i + ": " + text(row, R.id.name) + " | " + text(row, R.id.timestamp)
                    + " | " + text(row, R.id.comment));
        }
        View empty = activity.findViewById(R.id.no_documents);
        if (empty != null && empty.getVisibility() == View.VISIBLE)
        {
            System.out.println("(" + text(activity.getWindow().getDecorView(), R.id.no_documents) + ")");
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.screenshot", "target/start/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    private static String text(View root, int id)
    {
        View view = root.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }
}
