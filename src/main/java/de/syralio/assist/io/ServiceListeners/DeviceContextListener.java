/*
 * Callback that receives a single DeviceContext object when one is delivered.
 */
package de.syralio.assist.io.ServiceListeners;

import de.syralio.assist.data.DeviceContext;

public interface DeviceContextListener {
	void onDeviceContext(DeviceContext deviceContext);
}
