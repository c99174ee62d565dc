/*
 * Manages the binding between a client and LocatingService, sending actions to it as Messenger
 * messages and passing its replies and events to a LocatingService.Callback. Actions requested
 * before the service is bound are queued and sent once onServiceConnected runs, after an initial
 * NOP; the callback is then told whether all of them went out. The constructor installs listeners
 * in static fields of LocatingService, so the most recently constructed connection receives slot
 * IDs, service messages and device contexts.
 */
package de.syralio.assist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import de.syralio.assist.data.Belief;
import de.syralio.assist.io.ServiceListeners.AllDevicesContextListener;
import de.syralio.assist.io.ServiceListeners.MessageListener;
import de.syralio.assist.io.ServiceListeners.SlotIdListener;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class LocatingServiceConnection implements ServiceConnection {

    private static final String LOGGING_TAG = LocatingServiceConnection.class.getSimpleName();

    private final Intent serviceIntent;

    private final LocatingService.Callback callback;

    private Context context;

    private LocatingService.ResponseHandler serviceOutputHandler;

    private Messenger serviceRequestMessenger;

    private boolean isBound;

    private boolean isStarted;

    /**
     * Messages waiting for a bound service; the capacity of 5 is only an initial size and the list
     * grows.
     */
    private final List<Message> delayedMessages;

    public LocatingServiceConnection(
            @NotNull Context context,
            @NotNull final LocatingService.Callback callback
    ) {
        this.context = context;
        this.callback = callback;

        serviceOutputHandler = new LocatingService.ResponseHandler(callback);

        serviceIntent = new Intent(context, LocatingService.class);

        // These assignments replace any listeners installed by an earlier connection.
        LocatingService.slotIdCallback = new SlotIdListener() {
            @Override
            public void onSlotID(int slotID) {
                callback.onSlotID(slotID);
            }
        };

        LocatingService.messageCallback = new MessageListener() {

            @Override
            public void onNewMessage(TelolibMessage msg) {
                callback.onMessage(msg);

                // On lost internet the service is asked for PING_ONLY; if unbound, the request is
                // queued until binding.
                if((msg != null) && (msg.getMessageType() == TelolibMessage.MessageType.LOST_INTERNET_CONNECTION)) {
                    sendMessage(LocatingService.Action.PING_ONLY);
                }
            }
        };

        LocatingService.allDevicesContextListener = new AllDevicesContextListener() {
            @Override
            public void onAllDevicesContext(Map<String, Belief> allDevicesContext) {
                callback.onAllDeviceContext(allDevicesContext);
            }
        };

        delayedMessages = new ArrayList<Message>( 5 );
    }

    public LocatingServiceConnection(
            Context context,
            @NotNull ServiceListener serviceListener
    ) {
        this( context, serviceListener.getCallback() );
    }

    private void init() {

    }

    @Override
    @DebugLog
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        serviceRequestMessenger = new Messenger(service);
        isBound(true);

        // The NOP is sent directly because the messenger is set; its result does not affect the
        // flush outcome.
        sendMessage(LocatingService.Action.NOP);

        // Flush messages queued while the service was not yet bound.
        Message lastUnsentMessage = null;
        boolean flush = true;
        // Every queued message is removed whether or not it was sent, so a failed message is not
        // retried.
        for (Iterator<Message> iterator = delayedMessages.listIterator(); iterator.hasNext(); ) {
            Message delayedMessage = iterator.next();
            lastUnsentMessage = delayedMessage;
            // Once any send fails, flush stays false for the rest of the loop; with an empty queue
            // it stays true and the service counts as started.
            flush &= sendMessage(delayedMessage);

            iterator.remove();
        }
        if (flush) {
            callback.onPositionServiceStarted();

            isStarted( true );
        } else {
            // Receives the last message taken from the queue.
            callback.onPositionServiceError(lastUnsentMessage);
        }
    }

    @Override
    @DebugLog
    public void onServiceDisconnected(ComponentName componentName) {
        isBound(false);
        isStarted( false );
        serviceRequestMessenger = null;

        callback.onPositionServiceStopped();

        // Discards anything queued, so actions requested before disconnection are not resent on
        // reconnection.
        delayedMessages.clear();
    }

    public void isBound(boolean bound) {
        isBound = bound;
    }

    public boolean isBound() {
        return isBound;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void isStarted(boolean started) {
        isStarted = started;
    }

    public void sendMessage(@NotNull final LocatingService.Action action){
        sendMessage(action, null, null );
    }

    void sendMessage(
            @NotNull final LocatingService.Action action,
            @Nullable String key,
            @Nullable Parcelable msg
    ){
        final Message message = Message.obtain();
        // Every message carries the same what value, the string's hashCode, which Java defines
        // identically on every run.
        message.what = "syralio".hashCode();
        message.arg1 = LocatingService.Action.get(action);
        message.replyTo = serviceOutputHandler.createMessenger();

        // A data bundle is attached only when a payload is given; the key may be null.
        if(msg != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(key, msg);
            message.setData(bundle);
        }

        // Without a messenger the message is queued for onServiceConnected to flush.
        if(serviceRequestMessenger != null) {
            sendMessage(message);
        } else {
            delayedMessages.add(message);
        }
    }

    /**
     * Helper method to send the message.
     */
    private boolean sendMessage( Message message ) {
        // Returns false when no messenger is set or when the send throws RemoteException, which is
        // logged rather than rethrown.
        boolean flush = true;
        if(serviceRequestMessenger != null) {
            try {
                serviceRequestMessenger.send(message);
            } catch (RemoteException e) {
                flush = false;
                Log.e(LOGGING_TAG, "Failed to message LocatingService.", e);
            }
        } else {
            flush = false;
        }

        return flush;
    }
}
