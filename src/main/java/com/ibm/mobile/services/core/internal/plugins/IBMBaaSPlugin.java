package com.ibm.mobile.services.core.internal.plugins;

/**
 * Marks a class that can be registered with the IBMPluginManager.
 */
public interface IBMBaaSPlugin {
}
