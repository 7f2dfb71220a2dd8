/*
 * Stand-in for the ImagePicker library, which no registry here serves. It holds only the members
 * HoloKilo calls: start() asks the system's picker for one image, and the result gives its path.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    public static final int RC_IMAGE_PICKER = 553;

    private final Activity activity;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    /** The system's picker has its own look: the theme is not used. */
    public ImagePicker theme(int theme) {
        return this;
    }

    /** The system's picker is asked for one image. */
    public ImagePicker single() {
        return this;
    }

    /** Only images are asked for. */
    public ImagePicker includeVideo(boolean includeVideo) {
        return this;
    }

    /** The system's picker offers the camera where it can. */
    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    /** The system's picker shows its own folders. */
    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    /**
     * Unlike the library's own picker screen, this asks the system for any openable image.
     */
    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK;
    }

    /**
     * The picked image, or none where the result names no Uri.
     */
    public static List<Image> getImages(Intent intent) {
        List<Image> images = new ArrayList<>();
        // The library reads the picked images from the result's extras, while this stub uses only
        // the data Uri's path.
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && uri.getPath() != null) {
            images.add(new Image(uri.getPath()));
        }
        return images;
    }
}
