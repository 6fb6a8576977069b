/*
 * Launches the presenter's launcher activity under Robolectric after turning on Wi-Fi and creating
 * one mesh device. It then prints the application class, the screen's class and title, every
 * visible non-empty text, and the texts of any dialog that is showing. Finally it writes a rough
 * PNG of the screen. draw and printTexts both walk the view tree depth first and skip a view that
 * is not visible together with its whole subtree. shutDown at the end destroys the device.
 */
package com.samsung.allshare.presenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the presenter the way Android does (its Application, then its launcher activity) on a
 * device with Wi-Fi and the mesh messaging service, and prints what the first screen shows; a
 * screenshot goes to target/presenter-start.png. Run: mvn -f presenter/pom.xml test -Dtest=PresenterStart
 */
@RunWith(RobolectricTestRunner.class)
public class PresenterStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PresenterTestMesh.wifiOn();
        // Wi-Fi and the device are set up before the activity is built, so when the presenter
        // binds, it gets this device's service binder.
        PresenterTestMesh.newDevice();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is read from the launcher intent's component and loaded by
        // reflection. setup() takes it through create, start and resume to a visible state.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // The condition is always true, so this runs the main looper until idle once and then
        // returns, letting queued work finish before anything is printed.
        PresenterTestMesh.await("the mesh", () -> true);
        System.out.println("application: " + app.getClass().getName());
        System.out.println("screen: " + screen.getClass().getName() + " \"" + screen.getTitle() + "\"");
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The latest dialog may have been dismissed already, so it is printed only while it is
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // a plain picture of the screen (no native graphics on every machine): backgrounds, images as grey boxes, texts
        BufferedImage shot = new BufferedImage(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shot.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, shot.getWidth(), shot.getHeight());
        draw(root, g, 0, 0);
        g.dispose();
        File png = new File("target/presenter-start.png");
        ImageIO.write(shot, "png", png);
        System.out.println("screenshot: " + png.getAbsolutePath());
        PresenterTestMesh.shutDown();
    }

    /**
     * x and y are the parent's absolute origin. For example, a parent at top 100 scrolled by 20
     * draws a child with getTop 10 at 90.
     */
    private static void draw(View view, Graphics2D g, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int left = x + view.getLeft();
        int top = y + view.getTop();
        // Only plain colour backgrounds are painted, and other drawables are skipped.
        if (view.getBackground() instanceof ColorDrawable) {
            g.setColor(new Color(((ColorDrawable) view.getBackground()).getColor(), true));
            g.fillRect(left, top, view.getWidth(), view.getHeight());
        }
        if (view instanceof ImageView) {
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(left, top, view.getWidth(), view.getHeight());
        }
        if (view instanceof TextView) {
            g.setColor(new Color(((TextView) view).getCurrentTextColor(), true));
            // Text is drawn as a single unwrapped line with its baseline 5 px below the view's
            // vertical middle.
            g.drawString(((TextView) view).getText().toString(), left + view.getPaddingLeft(), top + view.getHeight() / 2 + 5);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                draw(((ViewGroup) view).getChildAt(i), g, left - view.getScrollX(), top - view.getScrollY());
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become spaces so that each text stays on one output line.
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
