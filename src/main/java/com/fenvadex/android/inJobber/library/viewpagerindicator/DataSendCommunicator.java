/*
 * Callback contract for passing one arbitrary object from one component to another.
 */
package com.fenvadex.android.inJobber.library.viewpagerindicator;

public interface DataSendCommunicator {
    void sendData(Object sending_data);
}
