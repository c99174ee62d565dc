/*
 * Callback that receives a Login object when a login result arrives.
 */
package de.syralio.assist.io.callbacks;

import de.syralio.assist.data.Login;

public interface LoginListener {
	void onLogin(Login login);
}
