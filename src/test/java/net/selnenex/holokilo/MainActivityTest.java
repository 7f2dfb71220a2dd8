/*
 * Robolectric tests of the main screen: the preview, the Help button, and the Select flow from the
 * depth-model check through the storage permission request and the picker to the viewer. Each test
 * builds MainActivity anew. @Before mounts external storage and deletes the model file, so a test
 * has the model only if clickSelectWithModel writes it. Permission requests and started activities
 * are read from the activity's shadow, and error dialogs from ShadowAlertDialog.
 */
package net.selnenex.holokilo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.selnenex.holokilo.depth.ModelManager;
import net.selnenex.holokilo.shader.StereoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Before
    public void mountExternalStorage() {
        // the phone's external storage, which holds the app's OBB directory
        ShadowEnvironment.addExternalDir("external");
        // the directory outlives a test
        new File(ModelManager.getModelPath(RuntimeEnvironment.getApplication())).delete();
    }

    /** The started activities' intents, oldest first, the permission requests among them. */
    private static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity removes each intent from the queue, so a later call sees only
        // intents started since.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(intent);
        }
        return intents;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown; otherwise the text of the dialog's message
        // view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks Select with a model file in place and returns the intents it starts. */
    private static List<Intent> clickSelectWithModel(MainActivity activity) throws IOException {
        File model = new File(ModelManager.getModelPath(activity));
        // The model's directory may not exist yet on freshly mounted storage.
        model.getParentFile().mkdirs();
        // A one-byte file is enough for Select to go on to the permission request and the picker.
        Files.write(model.toPath(), new byte[]{1});
        activity.findViewById(R.id.select_files_button).performClick();
        return started(activity);
    }

    private static Intent find(List<Intent> intents, String action) {
        for (Intent intent : intents) {
            // Returns the first intent with that action, or null when none has it.
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    private static Intent picked(File file) {
        // The picker's result, carrying a file Uri as the intent's data.
        return new Intent().setData(Uri.fromFile(file));
    }

    @Test
    public void mainScreenShowsThePreviewAndOpensHelp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RelativeLayout preview = activity.findViewById(R.id.layoutHV1);
        StereoView wiggleView = (StereoView) preview.getChildAt(0);
        // The preview shows a 240-wide photo and depth map as soon as the screen is set up.
        assertEquals(240, wiggleView.getImage().getWidth());
        assertEquals(240, wiggleView.getDepth().getWidth());
        assertEquals("Select", ((Button) activity.findViewById(R.id.select_files_button)).getText().toString());

        activity.findViewById(R.id.help_button).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Robolectric records the intent but does not launch it, so the help screen is built from
        // it by hand.
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The layout's root is the first child of the content frame and holds the help text as its
        // own first child.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) helpActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("Tilt the phone"));
    }

    @Test
    public void selectWithoutModelShowsAnErrorAndStartsNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.select_files_button).performClick();
        assertTrue(dialogMessage().startsWith("The AI model is missing."));
        // Without the model, only the error dialog appears: no permission request and no activity.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void selectAsksForStorageAndOpensThePickerWhosePhotoOpensTheViewer() throws IOException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        List<Intent> started = clickSelectWithModel(activity);
        // the write request is dropped while the read request is open, as on a phone
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                find(started, PackageManager.ACTION_REQUEST_PERMISSIONS)
                        .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        Intent picker = find(started, Intent.ACTION_GET_CONTENT);
        // The picker is asked for images of any type.
        assertEquals("image/*", picker.getType());

        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real PNG, so that the activity can decode the picked file.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picker's result as if the user had chosen this file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked(photo));
        Intent viewer = started(activity).get(0);
        assertEquals(ViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the chosen file's path as a one-element array under imageFiles.
        assertArrayEquals(new String[]{photo.getPath()}, viewer.getStringArrayExtra("imageFiles"));
    }

    @Test
    public void pickerResultsThatOpenNoViewer() throws IOException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent picker = find(clickSelectWithModel(activity), Intent.ACTION_GET_CONTENT);

        // A cancelled pick shows no dialog.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        File notAnImage = new File(activity.getCacheDir(), "notes.txt");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        // A file that can be read but is no image reports a decode error.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked(notAnImage));
        assertEquals("Couldn't decode image.", dialogMessage());

        // An OK result without data reports that no image was chosen.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("No image selected.", dialogMessage());
        // None of the three results started the viewer.
        assertTrue(started(activity).isEmpty());
    }
}
