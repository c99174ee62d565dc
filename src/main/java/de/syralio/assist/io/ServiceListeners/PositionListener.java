/*
 * Callback that receives a Position object each time one is delivered.
 */
package de.syralio.assist.io.ServiceListeners;

import de.syralio.assist.data.Position;

public interface PositionListener {

	void onPosition(Position position);

}
