// Stand-in for the Yandex MapKit OnBalloonListener: hears taps on a balloon's views and the
// balloon being shown and hidden.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

public interface OnBalloonListener {

    void onBalloonViewClick(BalloonItem balloonItem, View balloonItemView);

    void onBalloonShow(BalloonItem balloonItem);

    void onBalloonHide(BalloonItem balloonItem);

    void onBalloonAnimationStart(BalloonItem balloonItem);

    void onBalloonAnimationEnd(BalloonItem balloonItem);
}
