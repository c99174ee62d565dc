/*
 * Adapts LocatingService's callback interface for the app: getCallback returns a
 * LocatingService.Callback that forwards events to the TelolibCallback given at construction and
 * to separately set listeners. For positions and messages, the listeners serve only as a fallback
 * when that callback is null. While assist is enabled, positions and device contexts go into a
 * FusionManager instead, and its results come back through the PositionCallback built here. IMU
 * updates of type 1 become JSON messages, and between startLogging and stopLogging they are also
 * collected as lines that stopLogging writes to a file.
 */
package de.syralio.assist;

import android.app.Activity;
import android.app.Application;
import android.os.Message;

import de.syralio.assist.estimate.FusionManager;
import de.syralio.assist.data.Belief;
import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.ServiceListeners.AllDevicesContextListener;
import de.syralio.assist.io.ServiceListeners.ConfigurationDetailsListener;
import de.syralio.assist.io.ServiceListeners.DeviceContextListener;
import de.syralio.assist.io.ServiceListeners.MessageListener;
import de.syralio.assist.io.ServiceListeners.PositionServiceErrorListener;
import de.syralio.assist.io.ServiceListeners.SlotIdListener;
import de.syralio.assist.io.ServiceListeners.TelolibCallback;
import de.syralio.assist.io.ServiceListeners.TelolibMessage;
import de.syralio.assist.io.ServiceListeners.TelolibMessageImpl;
import de.syralio.assist.io.ServiceListeners.PositionListener;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceListener {
    /**
     * Every listener is optional, and an event with no target is dropped.
     */
    private DeviceContextListener deviceContextListener = null;
    private AllDevicesContextListener allDevicesContextListener;
    private ConfigurationDetailsListener configurationDetailsListener = null;
    private PositionServiceErrorListener positionServiceErrorListener = null;
    private SlotIdListener slotIdListener = null;
    private MessageListener messageListener = null;
    private PositionListener positionListener;
    private LocatingService.Callback callback;
    /**
     * Defaults to true, so positions and device contexts go through fusion until
     * enableAssist(false) is called.
     */
    private boolean assistEnabled = true;

    /**
     * Order matters: writer and fusionManager must exist before enableFusion runs. The
     * PositionCallback captures callbackImpl, which may be null.
     */
    public ServiceListener(TelolibCallback callbackImpl, Application application) {
        writer = new SyralioFileWriter(application.getApplicationContext());
        fusionManager = new FusionManager(application, getPositionCallback(callbackImpl));
        setCallback(callbackImpl);
        enableFusion();
    }

    @Deprecated
    public ServiceListener(TelolibCallback callbackImpl, Activity activity) {
       this(callbackImpl,activity.getApplication());
    }

    /**
     * Fused positions go to callbackImpl when it is non-null and otherwise to positionListener.
     * The listener is read at call time, so one set after construction still receives them.
     */
    private FusionManager.PositionCallback getPositionCallback(final TelolibCallback callbackImpl) {
        return new FusionManager.PositionCallback() {
            @Override
            public void onPosition(Position pos) {
                if(callbackImpl != null) {
                    callbackImpl.onDevicePosition(pos);
                } else if ( positionListener!= null){
                    positionListener.onPosition(pos);
                }
            }

            @Override
            public void onPositionUpdate(Position position, int type) {
                if(callbackImpl != null) {

                    // type 1 marks an IMU position
                    if (type == 1) {
                        // org.json put throws JSONException for NaN or infinite numbers. The
                        // partly filled object is still sent in that case.
                        JSONObject positionJson = new JSONObject();
                        try {
                            positionJson.put("x", position.getX());
                            positionJson.put("y", position.getY());
                            positionJson.put("z", position.getZ());
                            positionJson.put("sigma", position.getSigma());
                            positionJson.put("t", position.getTime());
                            if(isLogging) {
                                // Logged as "x;y", a record a line; written to file by stopLogging.
                                logData.add(position.getX() + ";" + position.getY() + "\n");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackImpl.onMessage(new TelolibMessageImpl()
                                .setMessage(positionJson)
                                .setType(TelolibMessage.MessageType.IMU_POSITION));
                    }

                }
            }
        };
    }

    public ServiceListener set(DeviceContextListener listener){
       this.deviceContextListener = listener;
        return this;
    }

    public ServiceListener set(ConfigurationDetailsListener listener){
        this.configurationDetailsListener = listener;
        return this;
    }

    public ServiceListener set(PositionServiceErrorListener listener){
        this.positionServiceErrorListener = listener;
        return this;
    }

    public ServiceListener set(SlotIdListener listener){
        this.slotIdListener = listener;
        return this;
    }

    public ServiceListener set(MessageListener listener){
        this.messageListener = listener;
        return this;
    }

    public ServiceListener set(AllDevicesContextListener listener) {
        this.allDevicesContextListener = listener;
        return this;
    }

    public ServiceListener set(PositionListener listener) {
        this.positionListener = listener;
        return this;
    }


    private FusionManager fusionManager;
    /**
     * Overrides the settings value until the next enableFusion() call, which
     * LocatingServiceControl makes on every start.
     */
    public ServiceListener enableFusion(boolean enable) {
        fusionManager.setEnabled(enable);
        return this;
    }

    public ServiceListener enableFusion() {
        // Reads FUSION_ENABLED at call time, so a changed setting takes effect on the next call.
        fusionManager.setEnabled(LocatingServiceSettings.getInstance().FUSION_ENABLED);


        return this;
    }

    private void setCallback(final TelolibCallback callbackImpl) {
        this.callback = new LocatingService.Callback() {
            @Override
            public void onDevicePosition(Position position) {
                // With assist on, the raw position goes only to fusion and is not forwarded here.
                if (assistEnabled) {
                    fusionManager.addPosition(position);
                } else if (callbackImpl != null) {
                    callbackImpl.onDevicePosition(position);
                } else if ( positionListener!= null){
                    positionListener.onPosition(position);
                }
            }

            @Override
            public void onDeviceContext(DeviceContext context) {
                // deviceContextListener always receives the context, whatever assistEnabled is.
                // The position inside it then follows the same routing as onDevicePosition.
                if (deviceContextListener != null) {
                    deviceContextListener.onDeviceContext(context);
                }
                if (assistEnabled) {
                    fusionManager.addDeviceContext(context);
                } else if (callbackImpl != null) {
                    callbackImpl.onDevicePosition(context.getPosition());
                } else if ( positionListener!= null){
                    positionListener.onPosition(context.getPosition());
                }
            }

            @Override
            public void onReceiverDetails(ReceiverSet receivers) {
                if (callbackImpl != null){
                    callbackImpl.onReceiverDetails(receivers);
                }
            }

            @Override
            public void onPositionServiceStarted() {
                if (callbackImpl != null){
                    callbackImpl.onPositionServiceStarted();
                }
            }

            @Override
            public void onPositionServiceStopped() {
                if (callbackImpl != null){
                    callbackImpl.onPositionServiceStopped();
                }
            }

            @Override
            public void onPositionServiceError(LocatingService.PositionError error) {
                // The error itself is not passed on: callbackImpl receives onMessage(null), so its
                // onMessage must accept null.
                if (callbackImpl != null){
                    callbackImpl.onMessage(null);
                }
            }

            @Override
            public void onConfigurationDetails(Configuration configuration) {
                if ( configurationDetailsListener != null) {
                    configurationDetailsListener.onConfigurationDetails(configuration);
                }
            }

            @Override
            public void onPositionServiceError(Message msg) {
                if(positionServiceErrorListener != null){
                    positionServiceErrorListener.onPositionServiceError(msg);
                }
            }

            @Override
            public void onSlotID(int slotID) {
                if(slotIdListener != null){
                    slotIdListener.onSlotID(slotID);
                }
            }

            @Override
            public void onMessage(TelolibMessage telolibMessage) {
                // messageListener is used only when no TelolibCallback was given.
                if (callbackImpl != null) {
                    callbackImpl.onMessage(telolibMessage);
                } else if(messageListener != null){
                    messageListener.onNewMessage(telolibMessage);
                }
            }

            @Override
            public void onAllDeviceContext(Map<String, Belief> deviceContextMap) {
                if (allDevicesContextListener != null){
                    allDevicesContextListener.onAllDevicesContext(deviceContextMap);
                }

            }

        };
    }

    /**
     * Releases only the FusionManager. LocatingServiceControl.destroy calls this after disabling
     * fusion.
     */
    public void destroy() {
        fusionManager.destroy();
    }

    /**
     * stopLogging does not clear this list, so each file also holds the lines of earlier logging
     * runs.
     */
    ArrayList<String> logData = new ArrayList<>(1000);
    boolean isLogging = false;
    SyralioFileWriter writer;
    public void startLogging() {
        isLogging = true;
        fusionManager.startLogging();
    }

    /**
     * Writes the IMU lines to a file named with a timestamp plus "imu" under the "Data" path, then
     * returns the value from FusionManager's own stopLogging.
     */
    public float stopLogging() {
        isLogging = false;
        if (writer != null) {
            writer.writeFile(logData, "imu");
        }
        return fusionManager.stopLogging();
    }

    public void resetIMU() {
        fusionManager.resetImu();
    }

    public LocatingService.Callback getCallback() {
        return callback;
    }

    /**
     * Takes effect on the next incoming event, while the FusionManager keeps its own enabled
     * state.
     */
    public void enableAssist( boolean enable) {
        this.assistEnabled = enable;
    }
}
