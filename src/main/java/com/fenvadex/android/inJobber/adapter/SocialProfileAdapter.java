/*
 * Shows four fixed rows of social networks. Each row takes its name from a string array resource,
 * its icon from drawableResource at the same index, and the current user's email from
 * UserController.
 */
package com.fenvadex.android.inJobber.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;

public class SocialProfileAdapter extends RecyclerView.Adapter<SocialProfileAdapter.ViewHolder> {
    private String email = "";
    private String[] socialNetworkNames = {};
    /**
     * The order must match the social_network_names string array, since both are indexed by row
     * position.
     */
    private int[] drawableResource = {
            R.drawable.ic_social_facebook,
            R.drawable.ic_social_odnoklassniki,
            R.drawable.ic_social_vk,
            R.drawable.ic_social_twitter};

    public SocialProfileAdapter(Context context) {
        socialNetworkNames = context.getResources().getStringArray(R.array.social_network_names);
    }

    public SocialProfileAdapter(Context context, String email) {
        this.email = email;
        socialNetworkNames = context.getResources().getStringArray(R.array.social_network_names);
    }

    @Override
    public SocialProfileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_social_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every row shows the same email, read from the logged-in user at bind time.
        holder.txSocialIDUserName.setText(UserController.getInstance().getUser().getEmail());
        holder.txSocialName.setText(socialNetworkNames[position]);
        holder.icon.setImageResource(drawableResource[position]);
    }

    @Override
    public int getItemCount() {
        // Fixed at four rows; the string array needs at least four entries, or binding throws
        // ArrayIndexOutOfBoundsException.
        return 4;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txSocialName;
        TextView txSocialIDUserName;
        ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            // The row layout must use the platform ids text1, text2 and icon.
            txSocialName = (TextView)itemView.findViewById(android.R.id.text1);
            txSocialIDUserName = (TextView)itemView.findViewById(android.R.id.text2);
            icon = (ImageView)itemView.findViewById(android.R.id.icon);

        }
    }
}
