/*
 * Callback that receives a Belief for each string key.
 */
package de.syralio.assist.io.ServiceListeners;

import de.syralio.assist.data.Belief;

import java.util.Map;

public interface AllDevicesContextListener {
	void onAllDevicesContext(Map<String, Belief> beliefs);
}
