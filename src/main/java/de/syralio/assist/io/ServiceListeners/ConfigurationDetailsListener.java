/*
 * Callback that receives a Configuration object when configuration details arrive.
 */
package de.syralio.assist.io.ServiceListeners;

import de.syralio.assist.Configuration;

public interface ConfigurationDetailsListener {
	void onConfigurationDetails(Configuration configuration);
}
