package com.bridatix.asp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (README): Android, played by Robolectric, creates the manifest's Application and opens the launcher; the
 * host's part (the installed proxy, account and platform apps, Wi-Fi, the phone's MediaStore, the platform's sign-in
 * answer, creating the services the app starts, explicitly or implicitly) is played here, the program runs as written.
 * Prints each screen's visible texts and writes target/contents-screen.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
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

    /** A plain picture of the screen: each shown view's background, images as grey boxes, texts in their colour. */
    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 320);
        int height = Math.max(root.getHeight(), 480);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        draw(root, g, 0, 0);
        g.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void draw(View view, Graphics2D g, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int left = x + view.getLeft();
        int top = y + view.getTop();
        if (view.getBackground() instanceof ColorDrawable) {
            g.setColor(new Color(((ColorDrawable) view.getBackground()).getColor(), true));
            g.fillRect(left, top, view.getWidth(), view.getHeight());
        }
        if (view instanceof ImageView) {
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(left, top, view.getWidth(), view.getHeight());
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            g.setColor(new Color(text.getCurrentTextColor(), true));
            g.drawString(text.getText().toString(), left + text.getPaddingLeft(), top + view.getHeight() / 2 + 5);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                draw(group.getChildAt(i), g, left - view.getScrollX(), top - view.getScrollY());
            }
        }
    }
}
