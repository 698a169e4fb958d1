// Stand-in for Fabric's Kit (io.fabric.sdk.android), which no registry serves: what Fabric.with is
// given.
package io.fabric.sdk.android;

/**
 * Empty here, without Fabric's abstract getVersion and getIdentifier.
 */
public abstract class Kit {
}
