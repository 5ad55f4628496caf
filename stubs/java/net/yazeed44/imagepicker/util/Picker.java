// Stand-in for the image picker's Picker: the Builder takes the caller's listener, and
// startActivity() opens PickerActivity, which lets the user choose images with the system's
// chooser and gives them back to the listener as ImageEntry objects. The themes are accepted and
// unused: the stand-in has no screen of its own.
package net.yazeed44.imagepicker.util;

import android.content.Context;
import android.content.Intent;

import net.yazeed44.imagepicker.model.ImageEntry;

import java.util.ArrayList;

public class Picker {

    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    /** The listener of the picker now open; PickerActivity takes it. */
    static PickListener pendingListener;

    private final Context context;
    private final PickListener pickListener;
    private final int limit;

    private Picker(Builder builder) {
        context = builder.context;
        pickListener = builder.pickListener;
        limit = builder.limit;
    }

    public void startActivity() {
        pendingListener = pickListener;
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtra(PickerActivity.EXTRA_LIMIT, limit);
        context.startActivity(intent);
    }

    public static class Builder {

        private final Context context;
        private final PickListener pickListener;
        private int limit;

        public Builder(Context context, PickListener pickListener, int themeResId) {
            this.context = context;
            this.pickListener = pickListener;
        }

        /** At most this many images are handed back; below 1, no limit. */
        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder setToolbarPopupTheme(int themeResId) {
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
