/*
 * Plain stand-in for the Fabric SDK (crash reporting, not rebuilt here): a reporting kit.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
