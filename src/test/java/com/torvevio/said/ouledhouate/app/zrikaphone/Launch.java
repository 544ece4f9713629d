package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: Robolectric stands for the Android host. It launches the manifest's launcher
 * activity, runs the services the app starts or binds, taps the tile named by -Dtap (its text),
 * and prints the texts on the screen, with a PNG of it in target/.
 * Run: mvn -q test -Dtest=Launch [-Dtap=Audio]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void launch() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        bindableServices(packageName);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ResolveInfo launcher = packageManager.resolveActivity(intent, 0);
        intent.setClassName(packageName, launcher.activityInfo.name);
        Activity activity = start(intent);
        String tap = System.getProperty("tap");
        if (tap != null) {
            View tile = find(activity.getWindow().getDecorView(), tap);
            while (tile != null && !tile.isClickable()) {
                tile = (View) tile.getParent();
            }
            if (tile == null) {
                throw new IllegalArgumentException("No tile shows " + tap);
            }
            tile.performClick();
            activity = start(Shadows.shadowOf(activity).getNextStartedActivity());
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
    }

    // The host binds a service by creating it and handing its binder to the connection. Robolectric
    // hands a binder only to the exact intent it was registered for: the bindings the app makes.
    private void bindableServices(String packageName) {
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        String[][] bindings = {{"AudioService", "audio.action.START"}, {"AudioCacheService", "AudioCache.action.START"}};
        for (String[] binding : bindings) {
            Intent intent = new Intent(packageName + "." + binding[1]).setClassName(packageName, packageName + "." + binding[0]);
            application.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(intent).onBind(intent));
        }
    }

    private Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    // Creates the activity, then lets the app's started services, threads and images settle.
    private Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 40; round++) {
            Intent started;
            while ((started = application.getNextStartedService()) != null) {
                service(started).onStartCommand(started, 0, round);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return activity;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
