/*
 * Backs a grid of photo slots in which each slot holds either a placeholder marker or a local
 * image path. Tapping a filled slot asks the host context to delete it. Tapping a placeholder asks
 * the host to pick a gallery photo. addPhoto puts a path into the first free slot and starts an
 * upload task. The task posts a downscaled, Base64-encoded JPEG through the app's Volley queue and
 * stores the returned server location on the matching Photo. getUpload_photo later gathers those
 * locations, and the models array is the state that the grid, the click handler and the Volley
 * callbacks all read and change.
 */
package com.fenvadex.android.inJobber.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.Photo;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.utils.PhotoOfferInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageDownloadGridview2Adapter extends ArrayAdapter<Photo> implements AdapterView.OnItemClickListener {
    /**
     * Marker stored as IMAGE_URL in empty slots; getView, addPhoto, onItemClick and getPhotoCount
     * all compare against it to tell a placeholder from a real photo.
     */
    private static final String EMPTY_FIELD = "EMPTY_FIELD";
    /**
     * Target edge in pixels passed to decodeFile, both for the grid thumbnails and for the
     * uploaded image.
     */
    private final int REQUIRED_IMAGE_SIZE = 300;
    private final Context context;
    private final LayoutInflater inflater;
    private PhotoOfferInterface comm;
    /**
     * Number of slots the first constructor creates and the cap addPhoto enforces.
     */
    private static final int PHOTO_COUNT = 6;
    /**
     * Rows come from this array, not from the inherited ArrayAdapter list, which is why getCount,
     * getItem and getView are overridden to read it.
     */
    private Photo[] models = new Photo[PHOTO_COUNT];

    public ImageDownloadGridview2Adapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        // The context must implement PhotoOfferInterface, otherwise this cast throws
        // ClassCastException; onItemClick reports taps back through it.
        comm = (PhotoOfferInterface)context;
        inflater = LayoutInflater.from(context);

        // Every slot starts as a placeholder whose id equals its index, so getView shows plus
        // icons and addPhoto finds free slots.
        for (int i = 0; i < models.length; i++) {
            models[i] = new Photo(i, EMPTY_FIELD);
        }
    }

    public ImageDownloadGridview2Adapter(Context context, Photo[] objects) {
        super(context, 0);
        this.context = context;
        comm = (PhotoOfferInterface)context;
        // The caller's array is kept by reference; its length sets the row count, and every entry
        // must be non-null because addPhoto and getPhotoCount call equals on each one.
        this.models = objects;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the whole slot array and tells attached views to redraw; the Volley callbacks call
     * this after changing a slot.
     */
    public void setModels(Photo[] models) {
        this.models = models;
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    /**
     * Lets the anonymous Volley listeners inside the upload task reach this adapter.
     */
    public ImageDownloadGridview2Adapter getAdapter() {
        return this;
    }

    /**
     * Static, so it is shared by every instance and holds whichever image getView decoded last.
     */
    private static Bitmap bitmap;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        // No bounds check; position is expected to stay below getCount, which is models.length.
        final Photo model = models[position];

        // A new row inflates the layout once and caches its views in a ViewHolder tag; a recycled
        // row reuses the cached views.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_image_download, null, false);
            viewHolder.img1 = (ImageView) convertView.findViewById(android.R.id.icon);
            viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.adapter_image_download_progressbar);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // A placeholder gets no progress bar and the plus icon, and it is marked successful so the
        // switch below keeps the bar hidden.
        if (model.equals(EMPTY_FIELD)) {
            viewHolder.progress.setVisibility(View.GONE);
            models[position].statusDownload = Photo.DOWNLOAD_SUCCESSFULL;
            viewHolder.img1.setImageResource(R.drawable.ic_plus);
        } else {
            // Each bind decodes the file from disk on the calling thread; decodeFile returns null
            // if the file cannot be read.
            bitmap = decodeFile(model.IMAGE_URL, REQUIRED_IMAGE_SIZE);

            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            // Corner radius is in pixels.
            roundedBitmapDrawable.setCornerRadius(30);
            roundedBitmapDrawable.setAntiAlias(true);
            viewHolder.img1.setImageDrawable(roundedBitmapDrawable);

        }

        // Progress visibility follows statusDownload; a failed upload turns the bar's background
        // red but leaves its visibility unchanged.
        switch (model.statusDownload) {
            case Photo.WAITING:
                viewHolder.progress.setVisibility(View.VISIBLE);
                break;
            case Photo.DOWNLOAD_SUCCESSFULL:
                viewHolder.progress.setVisibility(View.GONE);
                break;
            case Photo.DOWNLOAD_FAILED:
                viewHolder.progress.setBackgroundColor(Color.RED);
                break;
        }


        return convertView;
    }

    /**
     * Compresses at full JPEG quality into memory and Base64-encodes it with DEFAULT flags, which
     * wrap the output into lines.
     */
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Caches the row's image and progress views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView img1;
        ProgressBar progress;
    }


    /**
     * This decodes in two passes. The first reads only the bounds and the second decodes with a
     * power-of-two sample size. For a 4000x3000 file and 300, the loop stops at scale 8, which
     * gives about 500x375. A file that cannot be read gives null; both streams are closed.
     */
    private Bitmap decodeFile(String ph, int REQUIRED_SIZE) {
        // Stays null if any IOException occurs, including a missing file.
        Bitmap bitmap = null;
        try {
            //Decode image size
            File f = new File(ph);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }

            //Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // Halving continues while both halves stay at least REQUIRED_SIZE. For example,
            // 1200x700 with 300 halves once to 600x350 and stops, since 175 < 300, giving scale 2.
            // An unreadable image reports negative sizes, so scale stays 1.
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inSampleSize makes the decoder skip pixels, which cuts memory roughly by scale
            // squared.
            o2.inSampleSize = scale;
            try (FileInputStream in = new FileInputStream(f)) {
                bitmap = BitmapFactory.decodeStream(in, null, o2);
            }
        } catch (IOException e) {
            // Errors are only printed, and the caller receives null.
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * The camera hands back a small bitmap; it is saved as a file in the cache, which the grid
     * shows and uploads like a picked photo.
     */
    public void addPhoto(Bitmap bitmap) {
        // The file name is the current time in milliseconds, so two captures in the same
        // millisecond write to the same file.
        File photo = new File(getContext().getCacheDir(), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Runs only after compress has written to the open stream, so the slot and the upload
            // both receive a written file.
            addPhoto(photo.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a path to the first free slot and uploads it; a repeated path or a full grid is
     * ignored.
     */
    public void addPhoto(String path) {
        sortArray();
        // Duplicate check: an existing slot whose Photo equals the path ends the call without
        // changes.
        for (int i = 0; i < models.length; i++) {
            if (models[i].equals(path)) {
                return;
            }
        }
        // Only proceeds while fewer than PHOTO_COUNT slots are filled.
        if (getPhotoCount() < PHOTO_COUNT) {
            for (int i = 0; i < models.length; i++) {
                // The first placeholder slot is filled, and its Photo id is set to that slot
                // index.
                if (models[i].IMAGE_URL.equals(EMPTY_FIELD)) {
                    models[i] = new Photo(i, path);
                    break;
                }
            }
            // Upload starts at once; doInBackground only enqueues a Volley request, so the result
            // arrives later in the listeners.
            ImageAsyncTaskUpload uploadTask = new ImageAsyncTaskUpload();
            uploadTask.execute(path);
            notifyDataSetChanged();
        } else return;
    }

    /**
     * Resets one slot to a placeholder without moving the others, so gaps can form and the next
     * addPhoto fills the lowest one.
     */
    public void removePhoto(int position) {
        sortArray();
        models[position] = new Photo(position, EMPTY_FIELD);
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A filled slot is handed to the host for deletion.
        if (!models[position].equals(EMPTY_FIELD)) {
            comm.deletePhoto(position);
        } else if (models.length < PHOTO_COUNT + 1) {
            comm.UploadPhotoFromGallery();
        }
    }

    /**
     * Counts non-placeholder slots; a six-slot array holding two photos returns 2.
     */
    public int getPhotoCount() {
        int count = 0;
        for (int i = 0; i < models.length; i++) {
            if (!models[i].equals(EMPTY_FIELD)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only triggers a redraw; the array order is not changed.
     */
    private void sortArray() {
        notifyDataSetChanged();
    }


    /**
     * Builds and enqueues the upload request for the single path passed to execute.
     */
    class ImageAsyncTaskUpload extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(final String... params) {
            // The upload endpoint is built by MyRequest with an action parameter.
            String UPLOAD_URL = new MyRequest()
                    .add("action", 29)
                    .build();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, UPLOAD_URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                // Wrapping the body in brackets lets a bare JSON value parse as a
                                // one-element array. For example, a body of "abc.jpg" in quotes
                                // becomes ["abc.jpg"], and element 0 is the server location.
                                JSONArray jsArray = new JSONArray("[" + s + "]");
                                Log.d("app_log", "RESPOND IMAGE:" + jsArray.getString(0));
                                // Stores the location on the slot whose Photo matches the uploaded
                                // path, then refreshes the grid; getUpload_photo reads these
                                // locations.
                                for (int i = 0; i < models.length; i++) {
                                    if (models[i].equals(params[0])) {
                                        models[i].setServerImageLocationUrl(jsArray.getString(0));
                                        getAdapter().setModels(models);
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Refreshes the grid, then marks the slot matching the path as failed
                            // and returns.
                            getAdapter().setModels(models);
                            for (int i = 0; i < models.length; i++) {
                                if (models[i].equals(params[0])) {
                                    models[i].statusDownload = Photo.DOWNLOAD_FAILED;
                                    return;
                                }
                            }

                            // Logs the server's error body; networkResponse may be null, which the
                            // NullPointerException catch absorbs.
                            try {
                                Log.d("app_log", new String(volleyError.networkResponse.data, "UTF-8"));
                            }catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley calls this when it builds the request body, after doInBackground has
                    // already returned; the parameter map declared below shadows params only from
                    // its declaration onward.
                    File file = new File(params[0]);

                    String image_name = file.getName();
                    // The extension is the text after the last dot, so "1700.jpg" gives "jpg", and
                    // a name with no dot yields the whole name.
                    String image_name_array[] = image_name.split("\\.");
                    String extension = image_name_array[image_name_array.length - 1];
                    // getUsableSpace reports the bytes available on the partition that holds the
                    // file.
                    String file_size = file.getUsableSpace() + "";

                    //Getting Image
                    String image = getStringImage(decodeFile(params[0], REQUIRED_IMAGE_SIZE));
                    //Creating parameters
                    Map<String, String> params = new HashMap<String, String>();

                    //Adding parameters
                    params.put("image", image);
                    params.put("file_size", file_size);
                    params.put("filename", image_name);
                    params.put("extension", extension);
                    // Requires a logged-in user in UserController when the body is built.
                    params.put("user_id", UserController.getInstance().getUser().getId() + "");
                    return params;
                }
            };

            // The request runs on Volley's queue; the task itself returns null and does no
            // onPostExecute work.
            MyApp.getRequestQueue().add(stringRequest);

            return null;
        }
    }

    /**
     * Collects server locations in slot order, skipping slots whose upload has not stored one.
     */
    public ArrayList<String> getUpload_photo() {
        ArrayList<String> maps = new ArrayList<String>();
        sortArray();
        for (int i = 0; i < models.length; i++) {
            if (models[i].SERVER_IMAGE_URL != null)
                maps.add(models[i].SERVER_IMAGE_URL);
        }
        return maps;
    }

    /**
     * Returns the live array, so changes by the caller show up in the grid on the next redraw.
     */
    public Photo[] getPhotoModels() {
        return models;
    }

    @Override
    public int getCount() {
        // Always the slot array length, placeholders included.
        return models.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Photo getItem(int position) {
        return models[position];
    }
}
