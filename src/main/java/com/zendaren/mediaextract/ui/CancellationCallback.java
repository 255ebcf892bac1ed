/*
 * Declares a single onCancel hook for implementing cancellation handling.
 */
package com.zendaren.mediaextract.ui;

public interface CancellationCallback {
    void onCancel();
}
