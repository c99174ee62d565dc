/*
 * Turns a Parcelable result into an Android Message. It takes the message built by
 * MessengerResultListener and attaches the result in a Bundle keyed by the name of the state from
 * getState(), so the receiving handler reads the result back under that name.
 */
package de.syralio.assist.io.net.rpc;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import de.syralio.assist.LocatingService;
import de.syralio.assist.io.MessengerResultListener;

public class ResultMessageHandler<Result extends Parcelable> extends MessengerResultListener<Result> {
    public ResultMessageHandler(LocatingService.ResponseType messageType) {
        super(messageType);
    }

    /**
     * Bundles Result in a Bundle for Handler.Message
     */
    @Override
    @NonNull
    protected Message createResultMessage(Result result) {
        Bundle data = new Bundle(1);
        Message msg = super.createResultMessage(result);
        data.putParcelable(getState().name(), result);
        msg.setData(data);
        return msg;
    }
}
