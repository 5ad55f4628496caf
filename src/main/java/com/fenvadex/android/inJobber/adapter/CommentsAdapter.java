/*
 * Shows a list of comments in a RecyclerView. Each row has a relative time, text decoded from
 * placeholders and Java escapes and then rendered as HTML, and the author's name and avatar. Long
 * comments start collapsed to three lines and expand for good when their button is tapped. The
 * author is taken from a static name cache when present; otherwise a server request fills in the
 * name and avatar and also saves them on the comment model. The avatar opens the signed-in user's
 * cabinet or another user's profile, depending on whose comment it is.
 */
package com.fenvadex.android.inJobber.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.library.viewpagerindicator.PrettyTime;
import com.fenvadex.android.inJobber.models.Comments;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.activity.User.UserCabinetActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserProfileActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {
    private ArrayList<Comments> models;
    /**
     * Static, so it is shared by every CommentsAdapter and outlives any one instance; it is keyed
     * by user id.
     */
    private static HashMap<Integer, String> user_name = new HashMap<>();
    /**
     * Overwritten by each author lookup; it only holds the last URL built.
     */
    private String _temp_url;

    /**
     * Row taps go to this listener, which does nothing.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * The context is not kept; the code reaches the application context through MyApp instead.
     */
    public CommentsAdapter(Context context, ArrayList<Comments> models) {
        this.models = models;
    }

    /**
     * Inserting at index 0 shifts all positions, so the whole list is refreshed.
     */
    public void addComments(Comments model) {
        models.add(0, model);
        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comments_item_1, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }



    // "&" and "+" are replaced with placeholders before escaping
    private String encodeMessage(String message) {
        String temp = message.replaceAll("&", ":and:");
        temp = temp.replaceAll("\\+", ":plus:");
        temp = StringEscapeUtils.escapeJava(temp);

        return temp;
    }

    /**
     * Undoes encodeMessage: placeholders first, then Java unescaping. A user who literally types
     * ":and:" or ":plus:" gets "&" or "+" back.
     */
    private String decodeMessage(String message) {
        String temp = message.replaceAll(":and:", "&");
        temp = temp.replaceAll(":plus:", "+");
        temp = StringEscapeUtils.unescapeJava(temp);

        return temp;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.txTime.setText(PrettyTime.getTimeAgo(models.get(position).getDate()));
        // The decoded text is read as HTML, so tags render and entities collapse; the length check
        // below measures this rendered text, not the raw string.
        Spanned decode = Html.fromHtml(decodeMessage(models.get(position).getText()));
        holder.txText.setText(decode);

        // A new listener is set on every bind so that it always refers to this holder's current
        // state.
        holder.btnShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp.getInstance().trackEvent("Комментарий", "Нажал кнопку 'Посмотреть еще'", "");
                // After the first expansion the button is gone, so this guard only stops a
                // repeated tap from re-running the expansion.
                if (!holder.showMore) {
                    holder.showMore = true;
                    holder.txText.setMaxLines(Integer.MAX_VALUE);
                    holder.btnShowMore.setVisibility(View.GONE);
                }
            }
        });

        // Comments of 100 or more decoded characters collapse to 3 lines and show the button; for
        // example, 120 characters collapses and 99 is shown in full. A bound row starts collapsed.
        holder.showMore = false;
        // Because showMore was reset just above, this test comes down to the length alone, so a
        // rebound row never keeps an earlier expansion.
        if (decode.length() >= 100 && !holder.showMore) {
            holder.txText.setMaxLines(3);
            holder.btnShowMore.setVisibility(View.VISIBLE);
        } else {

            holder.txText.setMaxLines(Integer.MAX_VALUE);
            holder.btnShowMore.setVisibility(View.GONE);
        }

        // The position is passed so that a server reply can save the name and avatar onto this
        // comment's model.
        findUserById(holder.txUsername, holder.imgAvatar, models.get(position).getUser_id(), position);

    }

    /**
     * Fills the name and avatar from the static cache if the author is in it, and otherwise asks
     * the server for them.
     */
    public void findUserById(final TextView tx, final ImageView imgAvatar, final int user_id, final int position) {
        // The row's author, so that a late reply for a row since rebound to another author is not shown.
        tx.setTag(user_id);
        if (user_name.containsKey(user_id)) {
            tx.setText(user_name.get(user_id));
            // On a cache hit the avatar comes from the comment model itself, not from the cache,
            // which only holds names.
            ImageLoader.getInstance().displayImage(models.get(position).getAvatar(), imgAvatar, MyApp.roundedImageOptions);
        } else {
            getAdvertUsername(user_id, tx, imgAvatar, position);
        }
    }

    public void getAdvertUsername(final int user_id, final TextView tx, final ImageView imgAvatar, final int position) {
        // Builds a GET URL with action 8 and the author's user_id as parameters.
        _temp_url = new MyRequest().add("action", "8").add("user_id", user_id).build();
        JsonArrayRequest j1 = new JsonArrayRequest(Request.Method.GET, _temp_url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Each element of the reply is itself an array whose second item holds "name" and
                // "avatar". Every element is applied in turn, so the last one wins. A missing part
                // only prints a stack trace and moves on to the next element.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONArray(i).getJSONObject(1);
                        Log.d("app_log", user_name.toString());
                        // The reply is written into the model at the position captured when the
                        // row was bound.
                        models.get(position).setName(jsonObject.getString("name"));
                        models.get(position).setAvatar(jsonObject.getString("avatar"));

                        // The name and avatar go into the row only while it still shows this author.
                        if (Integer.valueOf(user_id).equals(tx.getTag())) {
                            tx.setText(jsonObject.getString("name"));
                            // The default circle background goes on when loading starts and stays
                            // when the bitmap is null or loading fails.
                            ImageLoader.getInstance().displayImage(models.get(position).getAvatar(), imgAvatar, MyApp.roundedImageOptions, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    super.onLoadingStarted(imageUri, view);
                                    view.setBackgroundResource(R.drawable.ic_male_fill_circle);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    if (loadedImage == null) {
                                        view.setBackgroundResource(R.drawable.ic_male_fill_circle);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    view.setBackgroundResource(R.drawable.ic_male_fill_circle);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are ignored, so the row keeps whatever name it showed before.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The request runs only after it is queued through MyApp; the reply arrives later,
        // possibly after the row has been rebound.
        MyApp.addRequest(j1);

    }

    /**
     * Replaces the list reference; the static name cache is kept as it is.
     */
    public void setModels(ArrayList<Comments> models) {
        this.models = models;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Holds one comment row's views; showMore records whether this holder's text is expanded.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        EmojiconTextView txText;
        TextView btnShowMore;
        TextView txUsername;
        TextView txTime;
        ImageView imgAvatar;
        boolean showMore = false;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(listener);
            txText = (EmojiconTextView) itemView.findViewById(R.id.text1);
            btnShowMore = (TextView) itemView.findViewById(R.id.comments_item_1_show_more);
            txUsername = (TextView) itemView.findViewById(R.id.comments_item_1_username);
            txTime = (TextView) itemView.findViewById(R.id.text2);
            imgAvatar = (ImageView) itemView.findViewById(R.id.comments_item_1_img_avatar);
            imgAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The author is looked up at the holder's current position, so the tap follows
                    // the comment now shown in the row.
                    int user_id = models.get(getAdapterPosition()).getUser_id();
                    // Comparing with the signed-in user's id sends a tap on your own avatar to the
                    // cabinet instead of the public profile.
                    if (UserController.getInstance().getUser().getId() == user_id) {
                        Intent intent = new Intent(MyApp.getAppContext(), UserCabinetActivity.class);
                        // The application context is not an Activity, so Android requires
                        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApp.getAppContext().startActivity(intent);
                    } else {
                        Intent intent = new Intent(MyApp.getAppContext(), UserProfileActivity.class);
                        intent.putExtra("USER_ID", user_id);
                        // setFlags replaces all flags rather than adding to them; on this new
                        // intent that gives the same result as addFlags.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApp.getAppContext().startActivity(intent);
                    }
                }
            });
        }
    }
}
