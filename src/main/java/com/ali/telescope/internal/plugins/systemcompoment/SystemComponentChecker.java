package com.ali.telescope.internal.plugins.systemcompoment;

import android.app.Application;

/**
 * Check if the specified component is System Component
 */
public interface SystemComponentChecker {
    /**
     * To Check if the specified component is System Component
     * @return true if the component is System Component
     */
    boolean isSystemComponent(Application application, ComponentInfo info);
}
