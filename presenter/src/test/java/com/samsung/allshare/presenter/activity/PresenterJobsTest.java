/*
 * Runs the presenter's activities end to end under Robolectric, giving each session its own mesh
 * device. host() goes from a share intent through the starter, the packager and PresenterActivity.
 * join() adds a second device that finds the presentation in the search list and joins through the
 * joiner. Each next activity is built from the intent the previous one started, read from its
 * shadow, so the tests follow the same hand-offs between activities. Waits use
 * PresenterTestMesh.await, which runs the main looper until a condition holds, and tearDown
 * destroys every device.
 */
package com.samsung.allshare.presenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.allshare.presenter.PresenterApplication;
import com.samsung.allshare.presenter.PresenterTestMesh;
import com.samsung.allshare.presenter.ResourceIds;
import com.samsung.allshare.presenter.view.PaintView;
import com.samsung.allshare.presenter.view.Stroke;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The presenter's jobs from its own entry points, with host and participant on two
 * devices of the mesh messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenterJobsTest {
    private static final String PIN_KEY = PresenterBaseActivity.INTENT_EXTRA_PIN_STRING_KEY;

    @Before
    public void setUp() {
        PresenterTestMesh.wifiOn();
    }

    @After
    public void tearDown() {
        PresenterTestMesh.shutDown();
    }

    private static Uri image(String name, int color) throws Exception {
        // Creates a 40 × 30 image in one colour. These sizes are why the stroke test expects the
        // middle of a slide at 20, 15.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, color);
            }
        }
        // Written to the app's files directory and returned as a file: Uri.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /** Another app shares the images with the presenter. */
    private static Intent share(Uri... images) {
        // Builds the multiple-stream share intent with the images under EXTRA_STREAM.
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(images)));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Up to the running presentation: two images shared, PIN given, packaged, presented. */
    private static ActivityController<PresenterActivity> host(String pin) throws Exception {
        // The presenter binds the newest device, so the host session runs on this one.
        PresenterTestMesh.newDevice();
        Intent share = share(image("red.png", Color.RED), image("blue.png", Color.BLUE));
        PresentationStarterActivity starter = Robolectric.buildActivity(PresentationStarterActivity.class, share).setup().get();
        EditText pinField = (EditText) starter.findViewById(ResourceIds.id.pin_edit_text);
        pinField.setText(pin);
        // DONE finishes the starter and starts the packager, unlike the NEXT action tested further
        // down.
        pinField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(starter.isFinishing());
        final PresenterSlidePackager packager = Robolectric.buildActivity(PresenterSlidePackager.class,
                shadowOf(starter).getNextStartedActivity()).setup().get();
        // Packaging finishes later. peek does not consume the intent, so the
        // getNextStartedActivity call below still returns it.
        PresenterTestMesh.await("the slide archive", () -> shadowOf(packager).peekNextStartedActivity() != null);
        ActivityController<PresenterActivity> host = Robolectric.buildActivity(PresenterActivity.class,
                shadowOf(packager).getNextStartedActivity()).setup();
        final PresenterActivity activity = host.get();
        // Waits until the session is connected and the first slide is ready.
        PresenterTestMesh.await("the presentation", () -> activity.session.isConnected() && activity.isSlideReady());
        return host;
    }

    /** Up to the shown slides: a second device finds the presentation, joins with pin. */
    private static PresenterActivity join(String pin, boolean accepted) {
        // From here on, binds go to this second device, so the participant runs on a different
        // node from the host.
        PresenterTestMesh.newDevice();
        PresentationSearchActivity search = Robolectric.buildActivity(PresentationSearchActivity.class).setup().get();
        final ListView list = (ListView) search.findViewById(ResourceIds.ids.listView);
        // An enabled first row is taken as the presentation having been found.
        PresenterTestMesh.await("the presentation in the list", () -> list.getAdapter().isEnabled(0));
        View row = list.getAdapter().getView(0, null, list);
        // The host shared two images, so the row title reads "2 images".
        assertEquals("2 images", text(row, ResourceIds.ids.itemTitle));
        list.performItemClick(row, 0, 0);
        PresentationJoinerActivity joiner = Robolectric.buildActivity(PresentationJoinerActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        EditText pinField = (EditText) joiner.findViewById(ResourceIds.ids.pinEditText);
        pinField.setText(pin);
        pinField.onEditorAction(EditorInfo.IME_ACTION_GO);
        final PresenterActivity participant = Robolectric.buildActivity(PresenterActivity.class,
                shadowOf(joiner).getNextStartedActivity()).setup().get();
        // An accepted join waits until the participant is connected and shows slide 0. A refused
        // join waits until the session fails.
        PresenterTestMesh.await("the answer of the host", () -> accepted
                ? participant.session.isConnected() && participant.shownSlideIndex == 0
                : participant.session.isSessionFailed());
        return participant;
    }

    @Test
    public void sharingTwoImagesPackagesThemAndStartsAPresentationWithItsPin() throws Exception {
        PresenterActivity host = host("4711").get();
        Intent intent = host.getIntent();
        assertEquals("4711", intent.getStringExtra(PIN_KEY));
        JSONObject description = new JSONObject(intent.getStringExtra(PresenterBaseActivity.INTENT_EXTRA_CONTENT_DESCRIPTION_JSON_KEY));
        assertEquals(2, description.getInt("IMAGECOUNT"));
        assertEquals(0, description.getInt("AUDIOCOUNT"));
        // The archive holds one entry for each of the two shared images.
        try (ZipFile archive = new ZipFile(host.session.getModel().getContentPath())) {
            assertEquals(2, archive.size());
        }
        assertEquals(2, host.presentationLoader.getSlideCount());
        View status = host.findViewById(ResourceIds.id.status_layout_portrait);
        // A host with no participant shows the waiting status.
        assertEquals("Waiting for participants", text(status, ResourceIds.id.status_message));
        assertEquals("2 images", text(status, ResourceIds.id.presentation_title));
    }

    @Test
    public void aSecondSessionFindsThePresentationJoinsWithThePinAndFollowsTheHostsSlide() throws Exception {
        final PresenterActivity host = host("4711").get();
        final PresenterActivity participant = join("4711", true);
        assertEquals(2, participant.presentationLoader.getSlideCount());
        // Waits until the host has left its waiting state before advancing the slide.
        PresenterTestMesh.await("the host to see the participant", () -> !host.waitingForParticipant);
        host.findViewById(ResourceIds.id.next_button).performClick();
        PresenterTestMesh.await("the participant to follow", () -> participant.shownSlideIndex == 1);
        // Slide index 1 out of 2 slides is shown as "2 / 2".
        assertEquals("2 / 2", text(participant.getWindow().getDecorView(), ResourceIds.id.slide_number_text));
    }

    @Test
    public void aWrongPinIsRefused() throws Exception {
        host("4711");
        PresenterActivity participant = join("1234", false);
        assertFalse(participant.session.isConnected());
        assertEquals("Could not join the presentation. Check the PIN.",
                text(participant.findViewById(ResourceIds.id.status_layout_portrait), ResourceIds.id.status_message));
    }

    @Test
    public void aStrokeDrawnOnOneSideReachesTheOther() throws Exception {
        PresenterActivity host = host("4711").get();
        final PresenterActivity participant = join("4711", true);
        View hostPaint = host.findViewById(ResourceIds.id.paint_view);
        // Touches the centre of the host's paint view. The three events land 30 px to the left, at
        // the centre and 30 px to the right, all with time t.
        final float x = hostPaint.getWidth() / 2f;
        final float y = hostPaint.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        hostPaint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 30, y, 0));
        hostPaint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        hostPaint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 30, y, 0));
        PaintView paint = (PaintView) participant.findViewById(ResourceIds.id.paint_view);
        // The strokes list is private, so it is read by reflection.
        Field field = PaintView.class.getDeclaredField("strokes");
        field.setAccessible(true);
        final List<?> strokes = (List<?>) field.get(paint);
        PresenterTestMesh.await("the stroke on the participant's slide", () -> strokes.size() == 1
                && ((Stroke) strokes.get(0)).getPoints().size() == 3);
        Stroke stroke = (Stroke) strokes.get(0);
        assertEquals(host.penColor, stroke.getColor());
        // the middle point is the middle of the slide on both sides
        assertEquals(20f, stroke.getPoints().get(1).x, 0.5f);
        assertEquals(15f, stroke.getPoints().get(1).y, 0.5f);
    }

    @Test
    public void anImeNextActionOnThePinFieldKeepsTheStarterOpen() throws Exception {
        Intent share = share(image("red.png", Color.RED));
        PresentationStarterActivity starter = Robolectric.buildActivity(PresentationStarterActivity.class, share).setup().get();
        EditText pinField = (EditText) starter.findViewById(ResourceIds.id.pin_edit_text);
        pinField.setText("4711");
        // NEXT leaves the starter open, whereas DONE finishes it.
        pinField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertFalse(starter.isFinishing());
    }

    @Test
    public void aPlatformShareWithoutDescriptionIsPackagedAndHandedOn() throws Exception {
        Intent share = share(image("red.png", Color.RED));
        // The packager is built straight from the share intent, without the starter's extras, and
        // still starts PresenterActivity.
        final PresenterSlidePackager packager = Robolectric.buildActivity(PresenterSlidePackager.class, share).setup().get();
        PresenterTestMesh.await("the slide archive", () -> shadowOf(packager).peekNextStartedActivity() != null);
        assertEquals(PresenterActivity.class.getName(),
                shadowOf(packager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShortcutIntentComesBack() {
        Activity creator = Robolectric.buildActivity(SearchShortcutCreatorActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // For ACTION_CREATE_SHORTCUT the activity sets its result during setup.
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        Intent result = shadowOf(creator).getResultIntent();
        assertEquals("Find presentations", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.samsung.allshare.presenter:drawable/search_shortcut_icon", icon.resourceName);
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(PresentationSearchActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.hasCategory("com.android.settings.SHORTCUT"));
    }

    /** On a tablet: the exit question and its app-wide setting; the status when the network goes. */
    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void onATabletTheExitQuestionCanBeTurnedOffAndTheStatusFollowsTheNetwork() throws Exception {
        // The qualifiers only change the device configuration, and the app still runs
        // PresenterApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof PresenterApplication);
        ActivityController<PresenterActivity> controller = host("4711");
        final PresenterActivity host = controller.get();
        final View status = host.findViewById(ResourceIds.id.status_layout_portrait);
        // waiting with Wi-Fi on, the OK button sits in the header; OK starts without participants
        status.findViewById(ResourceIds.id.action_button).performClick();
        // OK hides the status header.
        assertEquals(View.GONE, status.getVisibility());
        // wifiOff also sends a connectivity broadcast, after which the status shows again with
        // "Connecting…".
        PresenterTestMesh.wifiOff();
        PresenterTestMesh.await("the lost network on the status", () -> status.getVisibility() == View.VISIBLE
                && text(status, ResourceIds.id.status_message).equals("Connecting…"));

        host.onBackPressed();
        // onBackPressed opens the exit dialog. Its text is read after onConfigurationChanged, so
        // the check covers a configuration change while the dialog is open.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        host.onConfigurationChanged(host.getResources().getConfiguration());
        assertEquals("Leave this presentation?", text(exit.getWindow().getDecorView(), ResourceIds.id.exit_dialog_text));
        ((CheckBox) exit.findViewById(ResourceIds.id.exit_dialog_check_box)).setChecked(true);
        // Ticking the box before the positive button stores the answer, after which
        // shouldShowExitDialog returns false.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PresenterTestMesh.await("the answer stored", () -> !host.shouldShowExitDialog());

        // finish() relaunches the single-top activity, whose new intent ends it
        Intent relaunch = shadowOf(host).getNextStartedActivity();
        // The relaunch intent carries the forcing-removal extra set to true.
        assertTrue(relaunch.getBooleanExtra("INTENT_EXTRA_FORCING_TASK_REMOVAL", false));
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, PresenterActivity.class), 0);
        // The manifest declares the activity as single-top, so the relaunch arrives at the same
        // instance.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        // That new intent makes the existing host finish.
        controller.newIntent(relaunch);
        assertTrue(host.isFinishing());
    }
}
