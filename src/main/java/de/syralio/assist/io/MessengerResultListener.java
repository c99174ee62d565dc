/*
 * Turns JSON-RPC results and errors into Android Messages and sends them through a Messenger
 * supplied after construction with setMessenger. Until that Messenger is set, onResult and onError
 * do nothing. A result becomes a Message built by createResultMessage, carrying the response
 * type's ordinal. An error becomes a Message with its own what code and a Bundle holding the error
 * text and, when there is a cause, the cause's details. Both paths end in sendMessage, which logs
 * a RemoteException instead of throwing it.
 */
package de.syralio.assist.io;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import de.syralio.assist.LocatingService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jsonrpc.client.JsonRpcException;

public abstract class MessengerResultListener<Result> implements ResultListener<Result> {
	private final static String TAG = MessengerResultListener.class.getSimpleName();

	/**
	 * Fixed at construction; its ordinal becomes arg1 of the base result message, so a receiver
	 * can tell which kind of response arrived.
	 */
	private final LocatingService.ResponseType state;
	/**
	 * Stays null until setMessenger is called; while it is null, incoming results and errors are
	 * silently dropped.
	 */
	private Messenger messenger;

	public MessengerResultListener(@NotNull LocatingService.ResponseType state) {
		this.state = state;
	}

	@Override
	public void onResult(@Nullable Result result) {
		if (messenger != null) {
			sendMessage(createResultMessage(result));
		}
	}

	@Override
	public void onError(JsonRpcException error) {
		if (messenger != null) {
			Message message = Message.obtain();
			message.what = 3275;
			// arg1 of -1 marks an error, while the base result message puts a non-negative enum
			// ordinal there.
			message.arg1 = -1;
			Bundle bundle = new Bundle();
			try {
				bundle.putString("msg", error.getMessage());
				message.setData(bundle);
				// getCause() may be null; the NullPointerException then leaves out "cause" and
				// "name".
				bundle.putString("cause", error.getCause().getMessage());
				bundle.putString("name", error.getCause().getClass().getSimpleName());
			} catch (NullPointerException e) {
				// no cause available: the message carries "msg" only
			}
			sendMessage(message);
		}
	}

	/**
	 * Can be called again to redirect delivery, or with null to stop it.
	 */
	public void setMessenger(@Nullable Messenger messenger) {
		this.messenger = messenger;
	}

	@NotNull
	protected LocatingService.ResponseType getState() {
		return state;
	}

	/**
	 * Override this to attach the result; this version ignores the result and carries only the
	 * response type's ordinal.
	 */
	@NotNull
	protected Message createResultMessage(@Nullable Result result) {
		Message message = Message.obtain();
		message.what = 9148;
		message.arg1 = state.ordinal();
		return message;
	}

	/**
	 * Only reached after a null check on messenger; a RemoteException is logged and swallowed, so
	 * callers never see the failure.
	 */
	private void sendMessage(@NotNull Message message) {
		try {
			messenger.send(message);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed to send result", e);
		}
	}

}
