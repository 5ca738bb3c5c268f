package com.nortatra.mandalastar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not one of the tests: starts an activity by class name
 * (-Dactivity=..., default P1Loading) the way the launcher does, runs the main looper past the
 * splash delays while following the screens it opens, then prints the activity on screen and its
 * texts and saves a screenshot (-Dshot=..., default target/screen.png). Any other screen is started
 * after P1Loading has run once, as that run copies the bundled databases it reads, with the extras
 * that its caller would hand it (-Dextras=...).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartActivity {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "P1Loading");
        Class<? extends Activity> cls;
        try {
            cls = Class.forName("com.nortatra.mandalastar." + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println(name + " is not in the build");
            return;
        }
        // The host's part: Robolectric's media player plays the app's two notice sounds, and
        // Android binds the app's own BLE service for the screens that ask for it.
        TestSupport.sounds();
        TestSupport.bindBle();
        Activity current = follow(launch(Class.forName("com.nortatra.mandalastar.P1Loading").asSubclass(Activity.class)));
        if (!name.equals("P1Loading")) {
            current = follow(Robolectric.buildActivity(cls, extras(new Intent(current, cls))).setup().get());
        }
        System.out.println("On screen: " + current.getClass().getSimpleName());
        View root = current.getWindow().getDecorView();
        printTexts(root);
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * The extras a caller hands the screen, given as to Android's "am start" (-Dextras="--es seleclib
     * 11 --ei devtype 1"): --ei int, --el long, --esal string list, --ela long array (lists joined
     * by commas), --es and any other flag a string.
     */
    private static Intent extras(Intent intent) {
        String[] words = System.getProperty("extras", "").trim().split("\\s+");
        for (int i = 0; i + 2 < words.length; i += 3) {
            String key = words[i + 1], value = words[i + 2];
            switch (words[i]) {
                case "--ei": intent.putExtra(key, Integer.parseInt(value)); break;
                case "--el": intent.putExtra(key, Long.parseLong(value)); break;
                case "--esal": intent.putStringArrayListExtra(key, new ArrayList<>(Arrays.asList(value.split(",")))); break;
                case "--ela": intent.putExtra(key, Arrays.stream(value.split(",")).mapToLong(Long::parseLong).toArray()); break;
                default: intent.putExtra(key, value);
            }
        }
        return intent;
    }

    private static Activity launch(Class<? extends Activity> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), cls);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the looper a few seconds at a time, moving to each screen that the one on screen opens. */
    private static Activity follow(Activity current) throws Exception {
        for (int step = 0; step < 10; step++) {
            // The looper's time, and real time for the screen's background tasks, until it opens
            // another screen of the app; what it asks of the system is only shown.
            Intent next = null;
            for (int i = 0; i < 20 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(250);
                for (Intent started; next == null && (started = shadowOf(current).getNextStartedActivity()) != null; ) {
                    if (started.getComponent() == null) {
                        System.out.println("Asks the system: " + started.getAction());
                    } else {
                        next = started;
                    }
                }
            }
            if (next == null) {
                break;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Opens: " + cls.getSimpleName());
            current = Robolectric.buildActivity(cls, next).setup().get();
        }
        return current;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
