/*
 * Interface to register and remove result listeners and push one result to them.
 */
package de.syralio.assist.io;

public interface Listenable<Result> {
	void addListener(ResultListener<Result> listener);

	void removeListener(ResultListener<Result> listener);

	void notifyListeners(Result result);
}
