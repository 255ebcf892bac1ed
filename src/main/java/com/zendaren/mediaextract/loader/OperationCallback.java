package com.zendaren.mediaextract.loader;

/**
 * Interface for background file system task callback or even UI callback. 
 */
public interface OperationCallback<T> {
	/**
	 * Implementations with T as Void return null.
	 */
	public T onSuccess();
	public void onFailure(Throwable throwable);
}
