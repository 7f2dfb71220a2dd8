/*
 * Launcher screen that plays a looping stereo preview of a bundled example image and lets the user
 * pick one photo to open. onCreate loads the example picture and its depth map, filters the depth
 * map and hands both to a StereoView. The select button first checks that the depth model is
 * present, then opens a single-image picker. The picked path comes back through onActivityResult,
 * and openViewer checks that it decodes before starting ViewActivity with the paths under
 * "imageFiles". onCreate must run first, because onActivityResult uses wiggleView.
 */
package net.selnenex.holokilo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.selnenex.holokilo.depth.MaxNeighborFilter;
import net.selnenex.holokilo.depth.ModelManager;
import net.selnenex.holokilo.image2.ImageUtils;
import net.selnenex.holokilo.log.Logger;
import net.selnenex.holokilo.shader.StereoView;

public class MainActivity extends Activity {
    private static final Logger logger = new Logger();
    private StereoView wiggleView;
    /**
     * Paths from the latest picker result. It is cleared each time a picker result is handled, so
     * stale picks never reach the viewer.
     */
    private List<String> imagePaths = new ArrayList<>();

    /**
     * Static so other code can reach the cache directory without a Context. It stays null until
     * the first onCreate has run.
     */
    public static File cacheDir;

    private Button selectFilesButton;
    private Button helpButton;

    /**
     * The picker's result is delivered later to onActivityResult, not returned here. It allows one
     * image, no video, shows a camera entry and browses by folder.
     */
    private void openImagePicker() {
        ImageUtils.requestReadStoragePermission(this);
        ImageUtils.requestWriteStoragePermission(this);
        ImagePicker.create(this)
            .theme(R.style.AppTheme)
            .single()
            .includeVideo(false)
            .showCamera(true)
            .folderMode(true)
            .start();
    }

    /**
     * The OK button has a null listener, so pressing it only dismisses the dialog.
     */
    private void showError(String errorMsg) {
        logger.warn(errorMsg);
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Oops")
                .setMessage(errorMsg)
                .setPositiveButton("OK", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Every path must decode before the viewer starts, and one failure cancels the whole launch.
     */
    private void openViewer() {
        if (imagePaths.size() == 0) {
            showError("No image to open.");
            return;
        }
        // make sure each image can be decoded
        for (int i = 0; i < imagePaths.size(); i++) {
            if (ImageUtils.readImageBounds(this, imagePaths.get(i)) == null) {
                showError ("Couldn't decode image.");
                return;
            }
        }
        Intent i = new Intent(this, ViewActivity.class);
        // The extra key must match the one ViewActivity lists in requiredExtras, or that activity
        // finishes at once.
        i.putExtra("imageFiles", imagePaths.toArray(new String[0]));
        startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results return before the preview is recentred.
        if (resultCode != RESULT_OK) return;
        // This runs for any OK result, even one that the picker check below rejects.
        wiggleView.recenter();
        if (ImagePicker.shouldHandle(requestCode, resultCode, intent)) {
            // Get a list of picked images
            imagePaths.clear();
            List<Image> images = ImagePicker.getImages(intent);
            // A null image list is treated the same as an empty selection and reports "No image
            // selected."
            if (images != null) {
                for (int i = 0; i < images.size(); i++) {
                    imagePaths.add(images.get(i).getPath());
                }
            }
            if (imagePaths.size() == 0) {
                showError ("No image selected.");
                return;
            }
            openViewer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate " + this);
        // Passing null means any saved instance state is not restored by the superclass.
        super.onCreate(null);

        // load the example bitmaps and preprocess the depthmap
        Bitmap bitmap = ImageUtils.loadAssetBitmap(this, "examples/intro.png");
        Bitmap depthBitmap = ImageUtils.loadAssetBitmap(this, "examples/intro-depth.png");
        // Only the filtered copy is used from here on, so the raw depth bitmap is recycled right
        // away.
        Bitmap filteredDepthBitmap = MaxNeighborFilter.filter(depthBitmap);
        depthBitmap.recycle();

        setContentView(R.layout.main_layout);

        RelativeLayout layout1 = findViewById(R.id.layoutHV1);
        wiggleView = new StereoView(this, false);
        wiggleView.setImages(bitmap, filteredDepthBitmap);
        wiggleView.recenter();
        layout1.addView(wiggleView);

        // expose global cache dir
        cacheDir = getCacheDir();

        selectFilesButton = findViewById(R.id.select_files_button);
        helpButton = findViewById(R.id.help_button);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });

        selectFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the model, the picker is never opened and only the error dialog appears.
                if (ModelManager.isModelMissing(MainActivity.this)) {
                    showError("The AI model is missing. Make sure there is enough space (250MB+) " +
                            "and reinstall the app.");
                    return;
                }
                openImagePicker();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
