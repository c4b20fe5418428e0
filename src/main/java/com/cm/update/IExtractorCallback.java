/*
 * Receives an extraction's progress, current file names, completion and errors.
 */
package com.cm.update;

public interface IExtractorCallback {
	void ProgressCallback(int progress, int filesize);

	void ProgressFileCallback(String name);

	void FinishCallback();

	void ErrorCallback(String err);
}
