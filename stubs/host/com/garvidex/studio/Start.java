/*
 * The start, standing in for a phone: it boots the app under Robolectric with the stand-ins that
 * the phone and the world would give it (the keystore, the media-store fix, the platform server on
 * localhost, trusted), resolves the manifest's launcher intent and launches that activity. It then
 * prints the texts that the screen shows and saves a PNG of it to target/home.png.
 * Run it with: mvn -q test -Dtest=Start
 */
package com.garvidex.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Registers the keystore and media-store stand-ins and starts the platform server, trusted. */
    static PlatformServer boot(int port) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.register();
        MediaStoreFix.register(context);
        PlatformServer server = port < 0 ? PlatformServer.start() : new PlatformServer(port);
        server.trust();
        return server;
    }

    /** Launches the activity that the manifest's launcher intent resolves to, as the phone's launcher does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup();
    }

    /** Lets a worker finish what it has queued and the main thread run what that posted. */
    static void settle(ExecutorService worker) throws Exception {
        for (int round = 0; round < 3; round++) {
            if (!worker.isShutdown()) worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts(((ViewGroup) view).getChildAt(index), out);
        return out;
    }

    @Test public void start() throws Exception {
        PlatformServer server = boot(-1);
        try {
            Activity activity = launch().get();
            if (activity instanceof MainActivity) settle(((MainActivity) activity).worker);
            System.out.println("platform stand-in: " + server.origin());
            for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<>())) System.out.println(text);
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("screen saved: target/home.png");
        } finally {
            server.stop();
        }
    }
}
