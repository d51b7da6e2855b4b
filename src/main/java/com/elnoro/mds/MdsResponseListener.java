package com.elnoro.mds;

public interface MdsResponseListener {

	/**
	 * Callback for successful Mds operations.
	 */
	@Deprecated
	default void onSuccess(String data) {}

	/**
	 * Callback for successful Mds operations.
	 */
	default void onSuccess(String data, MdsHeader header) {
		// Falls back to the one-argument callback so listeners that override only
		// onSuccess(String) still receive results.
		onSuccess(data);
	}

	/**
	 * Callback for failed Mds operations.
	 */
	void onError(MdsException e);

}
