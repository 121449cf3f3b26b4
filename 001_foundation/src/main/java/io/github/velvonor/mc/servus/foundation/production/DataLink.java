/*
 * An empty marker type, looked up per side through the data-link capability.
 */
package io.github.velvonor.mc.servus.foundation.production;

public interface DataLink {
}
