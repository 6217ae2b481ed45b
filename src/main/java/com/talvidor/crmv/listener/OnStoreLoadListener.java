package com.talvidor.crmv.listener;

/**
 * Told by a store when a load has finished; loaded is false when the request or its data failed.
 */
public interface OnStoreLoadListener {
    void onLoaded(boolean loaded);
}
