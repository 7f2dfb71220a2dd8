/*
 * Shows one picked image as a stereo view driven by a depth map, and exports results from a menu.
 * onCreate reads the first path from the "imageFiles" extra, loads the bitmap and asks ImageSaver
 * for a stored depth map. If none exists, a random bundled loading example is displayed while a
 * DepthEstimator runs on a worker thread. Back on the UI thread, the estimator is released, the
 * depth is saved and the real image replaces the example. Menu actions pass imagePath and the
 * view's current image and depth to ImageSaver or the wallpaper service. Pause and resume are
 * forwarded to the view.
 */
package net.selnenex.holokilo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.util.Random;

import net.selnenex.holokilo.depth.DepthEstimator;
import net.selnenex.holokilo.depth.MaxNeighborFilter;
import net.selnenex.holokilo.image.ImageSaver;
import net.selnenex.holokilo.image2.ImageUtils;
import net.selnenex.holokilo.log.Logger;
import net.selnenex.holokilo.shader.StereoView;
import net.selnenex.holokilo.wallpaper.GLWallpaperService;

public class ViewActivity extends AppCompatActivity {
    private static final Logger logger = new Logger();
    /**
     * Every extra listed here must be present before onCreate reads anything. A missing one closes
     * the activity.
     */
    private static final String [] requiredExtras =  {"imageFiles"};

    /**
     * Placeholder until onCreate reads the real path, which then serves as the key for the cache,
     * save and wallpaper calls.
     */
    private String imagePath = "loading";
    private StereoView wiggleView;

    private int counter = 0;
    /**
     * Chooses which of the four bundled loading examples to show.
     */
    private Random random = new Random();

    /**
     * After showing the toast, the calling thread sleeps for two seconds. An interruption only
     * prints a stack trace.
     */
    private void showErrorToast(String err) {
        logger.error("Error: " + err);
        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bitmap bitmap;
        final Bitmap depth;

        // The VM policy is replaced by one built with no detections enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // load variables
        Intent intent = getIntent();
        for (String check : requiredExtras) {
            if (!intent.hasExtra(check)) {
                logger.debug("Missing var!");
                // finish() only marks the activity to close, so the toast below is still shown
                // before returning.
                finish();
                showErrorToast("Problem reading image. Try again.");
                return;
            }
        }
        String [] arr = intent.getStringArrayExtra("imageFiles");
        // Only the first path is used, even if the array holds more.
        imagePath = arr[0];

        // request storage permissions
        ImageUtils.requestReadStoragePermission(this);
        ImageUtils.requestWriteStoragePermission(this);

        try {
            bitmap = ImageUtils.loadBitmapFromPath(this, imagePath);
            // A null result is treated as "no stored depth" and triggers estimation below.
            depth = ImageSaver.loadCached(this, imagePath, bitmap);
        } catch (IOException e) {
            // On a read failure the activity closes with no message beyond the stack trace.
            e.printStackTrace();
            finish();
            return;
        }

        setContentView(R.layout.view_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        LinearLayout layout = findViewById(R.id.GLWrapperLayout);
        wiggleView = new StereoView(this, false);
        layout.addView(wiggleView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if(depth == null) {
            // The result always falls in 0 to 3. For example, x = 2 loads examples/loading2.png
            // and examples/loading2-depth.png.
            int x = Math.abs(random.nextInt()) % 4;
            Bitmap loadingBitmap = ImageUtils.loadAssetBitmap(this, "examples/loading"+x+".png");
            Bitmap loadingDepthBitmap = ImageUtils.loadAssetBitmap(this, "examples/loading"+x+"-depth.png");
            // This uses the same max-neighbour filtering as the intro example in MainActivity. The
            // raw loading depth is recycled once filtered.
            Bitmap filteredLoadingDepthBitmap = MaxNeighborFilter.filter(loadingDepthBitmap);
            loadingDepthBitmap.recycle();
            wiggleView.setImages(loadingBitmap, filteredLoadingDepthBitmap);
            // The estimator is created on the UI thread, used on the worker thread and released on
            // the UI thread once its result is in.
            final DepthEstimator estimator = new DepthEstimator(this);
            // estimate the depth map in the background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This runs off the UI thread. The final bitmap captured from onCreate is the
                    // input.
                    final Bitmap depth = estimator.estimateDepth(bitmap);
                    // make sure to update in the UI thread!
                    ViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The estimator is released before saving, because nothing uses it
                            // after this point.
                            estimator.release();
                            // This is stored with the same path and bitmap arguments that
                            // loadCached receives in onCreate.
                            ImageSaver.saveDepth(ViewActivity.this, imagePath, bitmap, depth);
                            // The loading example is replaced with the real image. The estimated
                            // depth is not passed through MaxNeighborFilter.
                            wiggleView.setImages(bitmap, depth);
                        }
                    });
                }
            }).start();
        }
        else {
            wiggleView.setImages(bitmap, depth);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.menu_share:
                ImageUtils.shareApp(this);
                break;
            case R.id.menu_rate:
                ImageUtils.rateApp(this);
                break;
            case R.id.menu_save_wiggle:
                // The two wigglegram items differ only in the final flag: false here, true for the
                // share item.
                ImageSaver.saveWigglegram(this, imagePath, wiggleView.getImage(), wiggleView.getDepth(), false);
                break;
            case R.id.menu_share_wiggle:
                ImageSaver.saveWigglegram(this, imagePath, wiggleView.getImage(), wiggleView.getDepth(), true);
                break;
            case R.id.menu_anaglyph:
                ImageSaver.saveAnaglyph(this, imagePath, wiggleView.getImage(), wiggleView.getDepth());
                break;
            case R.id.menu_wallpaper:
                GLWallpaperService.applyWallpaper(this, imagePath);
                break;
            case R.id.menu_depth:
                ImageSaver.saveDepthPicture(this, imagePath, wiggleView.getImage(), wiggleView.getDepth());
                break;
        }

        // Every item, handled or not, falls through to the superclass, and its return value is
        // what the caller gets.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the stereo view follows the activity's lifecycle.
        wiggleView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        wiggleView.onResume();
    }
}
