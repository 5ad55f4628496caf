package com.fenvadex.android.inJobber.utils;

import java.util.ArrayList;

/**
 * Implemented by the activity that hosts the incoming requests list.
 */
public interface RequestInterface {
    /**
     * The author of advert request_id accepted selected_user_id; notAcceptedUsers holds the ids of
     * the other applicants as strings. position is the row of the accepted user.
     */
    void ActionAccept(int position, int request_id, int selected_user_id, ArrayList<String> notAcceptedUsers);
}
