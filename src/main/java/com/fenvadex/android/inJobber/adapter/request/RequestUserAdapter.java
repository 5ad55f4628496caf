/*
 * Lists the users tied to one request, given only their ids, and fills each row from a per-adapter
 * cache of User objects. A row whose user is not cached triggers a Volley GET built through
 * MyRequest; the reply is parsed into a User, stored by id, and the whole list is redrawn so the
 * row binds again from the cache. Row buttons let the viewer accept one user, which reports the
 * choice and the remaining ids to the hosting activity through RequestInterface, call the user
 * after a CALL_PHONE permission check, or open that user's profile or the viewer's own cabinet.
 */
package com.fenvadex.android.inJobber.adapter.request;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.utils.RequestInterface;
import com.fenvadex.android.inJobber.view.activity.Adverts.MyRequestActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserCabinetActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserProfileActivity;
import com.fastaccess.permission.base.PermissionHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUserAdapter extends RecyclerView.Adapter<RequestUserAdapter.ViewHolder>{


    private ArrayList<Integer> models = new ArrayList<>();
    /**
     * Static, so one slot is shared by every RequestUserAdapter; it only carries the user for the
     * row being bound at that moment.
     */
    private static User _t_user;
    /**
     * Cache of loaded users keyed by user id, filled only by findUserById replies and kept as long
     * as this adapter lives.
     */
    private HashMap<Integer, User> UserModels = new HashMap<>();
    private String _temp_url;
    //взаимодействия с активыми
    private RequestInterface comm;
    private int ratingColor;
    private PermissionHelper permissionHelper;
    private Activity activity;
    /**
     * Request status passed in by the parent advert row; 0 is the only value that disables accept
     * buttons during binding.
     */
    private int status;
    private int request_id = 0;
    /**
     * Position of the row whose accept button was tapped; -1 means no row has been chosen yet.
     */
    private int selected_item_id = -1;
    private boolean wasSelected = false;
    public RequestUserAdapter(Activity activity, int request_id, ArrayList<Integer> models, int status){
        this.models = models;
        // The activity must implement RequestInterface, otherwise this cast throws
        // ClassCastException while the adapter is being built.
        this.comm = (RequestInterface) activity;
        this.permissionHelper = PermissionHelper.getInstance(activity);
        this.activity = activity;
        this.status = status;
        this.request_id = request_id;
        ratingColor = ContextCompat.getColor(activity, R.color.colorPrimary);
    }



    // Create new views (invoked by the layout manager)
    @Override
    public RequestUserAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_request_adverts_item_v2, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // models holds user ids, not User objects; the matching User comes from the cache or a
        // network load.
        int user_id = models.get(position);
        if(UserModels.containsKey(user_id)){
            //если есть пользователь который нужен
            _t_user = UserModels.get(user_id);
            holder.tx1.setText(_t_user.getName());
            holder.tx2.setText(_t_user.getPhone());

            holder.userRatingBar.setRating(_t_user.getRatingValue());
            holder.userRatingBarTx.setText(_t_user.getRatingStringValue());
            // Loaded on every bind, so a recycled holder shows this user's avatar.
            ImageLoader.getInstance().displayImage(UserModels.get(user_id).getAvatar(), holder.imgProfile, MyApp.roundedImageOptions, MyApp.imgProfileListener);
        } else {
            // пользователя ещё нет в кеше — загружаем его
            findUserById(user_id);
        }
        // With status 0, every row other than selected_item_id gets its accept button disabled and
        // unclickable; while selected_item_id is still -1 that covers every row.
        if(this.status == 0){
            if(position != selected_item_id){
                holder.btnAccept.setEnabled(false);
                holder.btnAccept.setClickable(false);
            }
        }
    }



    /**
     * Each call queues a fresh request, so a row bound again before its reply arrives asks for the
     * same user again.
     */
    private void findUserById(final int user_id){
        // Builds the query URL with action code 8 and the user id as parameters.
        _temp_url = new MyRequest()
                .add("action", 8)
                .add("user_id", user_id)
                .build();

        final JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, _temp_url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                try {
                    // The reply must be an array whose first element is itself an array holding
                    // the user object at index 1; any other shape raises JSONException, which is
                    // logged and leaves the user uncached.
                    JSONObject userJson = response.getJSONArray(0).getJSONObject(1);
                    User user = new User(userJson);
                    UserModels.put(user.getId(), user);
                    // Redrawing every row lets the row waiting for this user bind again, this time
                    // finding it in the cache.
                    notifyDataSetChanged();
                    if(!UserModels.containsKey(user.getId())){
                        UserModels.put(user.getId(), user);
                        notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    Log.e("app_log", "USER не прочтен: id" + user_id + " error_message:" + e.toString());
                }


            }
        }, new Response.ErrorListener() {
            // A failed request is dropped without logging; the user stays uncached, so the next
            // bind of that row queues another request.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Requests go on the app-wide Volley queue held by MyApp rather than one owned by this
        // adapter.
        MyApp.getRequestQueue().add(request);
    }




    @Override
    public int getItemCount() {
        return models.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView tx1, tx2;
        ImageView imgProfile;
        RatingBar userRatingBar;
        TextView userRatingBarTx;
        ImageButton btnAccept, btnCall;
        public ViewHolder(View itemView) {
            super(itemView);
            // Views are found by the platform's generic ids: text1 for the name, text2 for the
            // phone, icon for the avatar, button1 for accept and button2 for call.
            tx1 = (TextView) itemView.findViewById(android.R.id.text1);
            tx2 = (TextView) itemView.findViewById(android.R.id.text2);
            imgProfile = (ImageView) itemView.findViewById(android.R.id.icon);
            userRatingBar = (RatingBar) itemView.findViewById(R.id.adapter_user_request_ratingbar);
            userRatingBarTx = (TextView) itemView.findViewById(R.id.user_profile_ratingbar_tx);
            btnAccept = (ImageButton) itemView.findViewById(android.R.id.button1);
            btnCall = (ImageButton) itemView.findViewById(android.R.id.button2);

            //если выбрали лучшего исполнителя и передаем результат в CallBack
            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("app_log", "Clicked");
                    MyApp.getInstance().trackEvent("Заявки", "Принял заявку", "");
                    // Example: with models [4, 7, 9] and a tap on row 1, selected_user_id is 7 and
                    // notAcceptedUsers ends as ["4", "9"]; any repeat of 7 in models is left out
                    // too.
                    ArrayList<String> notAcceptedUsers = new ArrayList<>();

                    int selected_user_id = models.get(getAdapterPosition());
                    Log.d("app_log", "USERS: " + models.toString() );
                    //не акцептирование пользователи
                    for(int i = 0; i < models.size(); i++){
                        if(models.get(i) != selected_user_id){
                            notAcceptedUsers.add("" + models.get(i));
                        }
                    }

                    // The activity receives the position, request id, chosen user and the others;
                    // the position is then recorded and every row redrawn so binding sees the new
                    // selected_item_id.
                    comm.ActionAccept(getAdapterPosition(), request_id, selected_user_id, notAcceptedUsers);
                    selected_item_id = getAdapterPosition();
                    wasSelected = true;
                    notifyDataSetChanged();
                }
            });
            btnCall.setOnClickListener(new View.OnClickListener() {
                // если нажал позвонить
                @Override
                public void onClick(View v) {
                    // No number to call until the user's details have loaded.
                    if (!UserModels.containsKey(models.get(getAdapterPosition()))) return;
                    //проверка для 6.0 API
                    if(!permissionHelper.isPermissionGranted(Manifest.permission.CALL_PHONE)){
                        // The number is stored in a static field on MyRequestActivity before the
                        // system permission prompt is requested from this adapter.
                        MyRequestActivity.PHONE_NUMBER = UserModels.get(models.get(getAdapterPosition())).getPhone();
                        permissionHelper.setForceAccepting(true).request(Manifest.permission.CALL_PHONE);

                    } else {

                        if(permissionHelper.isPermissionPermanentlyDenied(Manifest.permission.CALL_PHONE)){
                            MyRequestActivity.PHONE_NUMBER = UserModels.get(models.get(getAdapterPosition())).getPhone();
                            Toast.makeText(activity, "Необходимо разрешить телефонный звонки для приложение на системных настройках", Toast.LENGTH_SHORT).show();
                        }

                        MyApp.getInstance().trackEvent("Заявки", "Позвонил к работнику о заявке", "");
                        //есди до версии 6.0 и разрешение уже получено
                        Uri phone = Uri.parse("tel:" + UserModels.get(models.get(getAdapterPosition())).getPhone());
                        Intent callIntent = new Intent(Intent.ACTION_CALL, phone);
                        // FLAG_ACTIVITY_NEW_TASK is needed because the call is started from the
                        // application context, not from an Activity.
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // ACTION_CALL throws SecurityException without CALL_PHONE, so the call is
                        // only started after this platform check passes.
                        if (ActivityCompat.checkSelfPermission(MyApp.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        MyApp.getAppContext().startActivity(callIntent);
                    }
                }
            });
            imgProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the signed-in user's own avatar opens the cabinet; any other user's
                    // avatar opens their profile with USER_ID set to the row's id.
                    if(UserController.getInstance().getUser().getId() == models.get(getAdapterPosition())){
                        activity.startActivity(new Intent(activity, UserCabinetActivity.class));
                    } else {
                        Intent intent = new Intent(activity, UserProfileActivity.class);
                        intent.putExtra("USER_ID", models.get(getAdapterPosition()));
                        activity.startActivity(intent);
                    }
                }
            });
        }
    }
}
