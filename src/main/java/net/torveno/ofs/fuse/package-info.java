/**
 * Applies the NonNullApi annotation to the fuse package; no member here is marked Nullable.
 */
@NonNullApi
package net.torveno.ofs.fuse;

import net.torveno.quack.annotation.NonNullApi;
