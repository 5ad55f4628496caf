// Stand-in for the image picker's own screen: an activity without a view that asks the system for
// images (ACTION_GET_CONTENT, image/*, several when the limit allows), copies each returned Uri to
// a file in the cache directory so that the app gets a path, and calls the Picker's listener:
// onPickedSuccessfully with the images, or onCancel when nothing was picked.
package net.yazeed44.imagepicker.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import net.yazeed44.imagepicker.model.ImageEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Fetches images once per launch: onCreate starts the system picker only when savedInstanceState
 * is null, so a restored activity waits for the result instead of opening a second chooser.
 * onActivityResult takes the URIs from ClipData, or else from the single data URI, and copies them
 * up to the limit. deliver clears Picker.pendingListener before calling it, then finishes. When no
 * app can take the request, the empty list makes the listener's onCancel run.
 */
public class PickerActivity extends Activity {

    static final String EXTRA_LIMIT = "net.yazeed44.imagepicker.LIMIT";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_LIMIT, 0) != 1);
            try {
                startActivityForResult(intent, REQUEST_PICK);
            } catch (ActivityNotFoundException e) {
                deliver(new ArrayList<ImageEntry>());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<ImageEntry> images = new ArrayList<>();
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            int limit = getIntent().getIntExtra(EXTRA_LIMIT, 0);
            for (Uri uri : uris) {
                if (limit > 0 && images.size() >= limit) {
                    break;
                }
                String path = copyToCache(uri, images.size());
                if (path != null) {
                    images.add(new ImageEntry(path));
                }
            }
        }
        deliver(images);
    }

    private void deliver(ArrayList<ImageEntry> images) {
        Picker.PickListener listener = Picker.pendingListener;
        Picker.pendingListener = null;
        if (listener != null) {
            if (images.isEmpty()) {
                listener.onCancel();
            } else {
                listener.onPickedSuccessfully(images);
            }
        }
        finish();
    }

    private String copyToCache(Uri uri, int index) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        if (extension == null || extension.isEmpty()) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        if (extension == null || extension.isEmpty()) {
            extension = "jpg";
        }
        File dir = new File(getCacheDir(), "picked_images");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + "_" + index + "." + extension);
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.d("imagepicker", "cannot copy " + uri + ": " + e);
            return null;
        }
    }
}
