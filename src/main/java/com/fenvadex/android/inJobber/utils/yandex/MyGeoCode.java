/*
 * Subclasses the Yandex map kit GeoCode type without adding or overriding any members.
 */
package com.fenvadex.android.inJobber.utils.yandex;

import ru.yandex.yandexmapkit.map.GeoCode;

public class MyGeoCode extends GeoCode {
}
