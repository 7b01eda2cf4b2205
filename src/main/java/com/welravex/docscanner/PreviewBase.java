package com.welravex.docscanner;

import android.view.View;

/**
 * Base for a camera preview surface. It keeps a size and a callback that subclasses fire
 * through notifyChanged.
 */
abstract class PreviewBase {

    /**
     * The size is kept only for callers to read back; nothing here checks it, and it stays 0 by 0
     * until setSize is called.
     */
    private int width;
    private int height;

    private ChangeCallback listener;

    void setListener(ChangeCallback listener) {
        this.listener = listener;
    }

    /**
     * setListener must be called first, otherwise this throws NullPointerException.
     */
    protected void notifyChanged() {
        listener.onChanged();
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    abstract boolean isReady();

    abstract View createView();

    /**
     * Returns null unless a subclass overrides it, so callers must allow for null.
     */
    Object getExtra() {
        return null;
    }

    interface ChangeCallback {
        void onChanged();
    }
}
