package com.bridatix.asp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (README): Android, played by Robolectric, creates the manifest's Application and opens the launcher; the
 * host's part (the installed proxy, account and platform apps, Wi-Fi, the phone's MediaStore, the platform's sign-in
 * answer, creating the services the app starts, explicitly or implicitly) is played here, the program runs as written.
 * Prints each screen's visible texts and writes target/contents-screen.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        HostApps.ready(30059);
        TestHost.installMediaStore();

        Activity launcher = Robolectric.buildActivity(MobileChargesNotificationActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        show("Launcher", launcher.getWindow().getDecorView());
        runStartedServices();

        Activity login = Robolectric.buildActivity(LoginActivity.class, next(launcher)).setup().get();
        show("Login", login.getWindow().getDecorView());
        HostApps.signIn();
        runStartedServices();

        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, next(login)).setup().get();
        for (int i = 0; i < 40; i++) {
            idle();
            Thread.sleep(50);
        }
        for (int tab = 0; contents.findViewById(TitleTabContainer.TAB_ID + tab) != null; tab++) {
            contents.findViewById(TitleTabContainer.TAB_ID + tab).performClick();
            for (int i = 0; i < 10; i++) {
                idle();
                Thread.sleep(50);
            }
            show("Contents, tab " + (tab + 1), contents.getSelectedTab().getView());
        }
        contents.findViewById(TitleTabContainer.TAB_ID).performClick();
        idle();
        show("Contents", contents.getWindow().getDecorView());
        screenshot(contents, new File("target/contents-screen.png"));
    }

    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " opened no screen");
        }
        return intent;
    }

    /** Android creates each service the app asked for (StartedServices) and the app's threads go on. */
    private void runStartedServices() throws Exception {
        StartedServices.runStarted(services);
        TestHost.waitFor(() -> true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String title, View screen) {
        idle();
        List<String> texts = new ArrayList<String>();
        collect(screen, texts);
        System.out.println("== " + title);
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof AbsListView) {
            shadowOf((AbsListView) view).populateItems();
            view.requestLayout(); // populateItems lays the list out at 100x10000: the next frame lays it out again
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ImageView && view.getContentDescription() != null) {
            texts.add("[image " + view.getContentDescription() + "]"); // a photo cell shows its name this way
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The screen as Android draws it (native graphics): the decor view drawn into a bitmap, saved as PNG. */
    static void screenshot(Activity activity, File file) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
