// Stand-in for the Yandex MapKit MapEvent: tells map listeners that the centre (MSG_SCROLL_END)
// or the zoom (MSG_SCALE_END) of the map changed.
package ru.yandex.yandexmapkit.map;

public class MapEvent {

    public static final int MSG_SCROLL_END = 1;
    public static final int MSG_SCALE_END = 2;

    private final int msg;

    public MapEvent(int msg) {
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }
}
