/*
 * Callbacks for one download run: the start with its total, per-resource progress, then success or
 * error.
 */
package com.talrifen.download;

public interface OnDownloadResultListener {
	void onStart(int requestID, int resourceCount);
	void onDownloading(int requestID, int status, int count, int resourceCount, String type);
	void onResult(int requestID);
	void onError(int requestID, int errorCodeID);
}
