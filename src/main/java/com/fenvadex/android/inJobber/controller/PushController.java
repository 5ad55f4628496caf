/*
 * Turns a push notification's type code and model id into an explicit Intent for the screen that
 * should open. doAction switches on the type code and hands off to a private builder. Each builder
 * creates the Intent against the application context, and the advert and comment builders also add
 * the id under the "MODEL_ID" extra. Any type code outside 1–5 falls back to the splash screen.
 * One lazily created instance is shared through getInstance, and it holds no other state.
 */
package com.fenvadex.android.inJobber.controller;

import android.content.Intent;

import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.view.activity.Adverts.DetailServiceActivity;
import com.fenvadex.android.inJobber.view.activity.Adverts.MyRequestActivity;
import com.fenvadex.android.inJobber.view.activity.AllCommentsActivity;
import com.fenvadex.android.inJobber.view.activity.SplashActivity;

public class PushController {

    /**
     * Created on the first getInstance call and reused after that; with no instance fields, every
     * instance would behave the same.
     */
    private static PushController controller;

    //Типы пушей
    public static final int PUSH_FROM_CATEGORY = 1;
    /**
     * Type codes matched in doAction; codes 1, 4 and 5 all lead to the advert detail page, so only
     * 2 and 3 open other screens.
     */
    public static final int PUSH_FROM_COMMENTS = 2;
    public static final int PUSH_FROM_INBOX_REQUEST = 3;
    public static final int PUSH_FROM_OTKAZ_REQUEST = 4;
    public static final int PUSH_FROM_ACCEPT_REQUEST = 5;


    public static PushController getInstance() {
        if (controller == null) {
            controller = new PushController();
        }
        return controller;
    }

    /**
     * Направление обрабатываемой push-пуш ссылки
     */
    public Intent doAction(int modelId, int typePush, String fromPage) {
        Intent intent;
        // For example, typePush 2 with modelId 40 gives an AllCommentsActivity intent carrying
        // MODEL_ID=40, while typePush 0 or 7 matches no case and gives the splash intent.
        switch (typePush) {
            case PUSH_FROM_CATEGORY:
                intent = openAdvertsPage(modelId);
                break;
            case PUSH_FROM_COMMENTS:
                intent = openCommentsPage(modelId);
                break;
            case PUSH_FROM_INBOX_REQUEST:
                intent = openMyRequestPage(modelId);
                break;
            case PUSH_FROM_ACCEPT_REQUEST:
                intent = openAdvertsPage(modelId);
                break;
            case PUSH_FROM_OTKAZ_REQUEST:
                intent = openAdvertsPage(modelId);
                break;
            default:
                intent = openApp();
        }
        return intent;
    }

    //================================================================================================================================
    // Открытие на нужных вкладках
    //================================================================================================================================

    private Intent openCommentsPage(int modelId) {
        // Built on the application context so no Activity is needed here; the caller decides how
        // and from where the intent is started.
        Intent intent = new Intent(MyApp.getAppContext(), AllCommentsActivity.class);
        intent.putExtra("MODEL_ID", modelId);
        return intent;
    }

    //Переход на страницу запросав
    private Intent openMyRequestPage(int modelId) {
        // No MODEL_ID extra is added, so the receiving screen gets no id from this intent.
        Intent intent = new Intent(MyApp.getAppContext(), MyRequestActivity.class);
        return intent;
    }

    /**
     * Переход на страницу объявления по modelID
     */
    private Intent openAdvertsPage(int modelId) {
        Intent intent = new Intent(MyApp.getAppContext(), DetailServiceActivity.class);
        intent.putExtra("MODEL_ID", modelId);
        return intent;
    }

    private Intent openApp() {
        // Fallback target for unrecognised push types, sent without extras.
        Intent intent = new Intent(MyApp.getAppContext(), SplashActivity.class);
        return intent;
    }
}
