package com.ali.telescope.internal.plugins.systemcompoment;

/**
 * A component that SystemComponentChecker is asked about.
 */
public class ComponentInfo {
}
