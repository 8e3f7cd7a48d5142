/**
 * Applies the NonNullApi annotation to the config package; members that may be null are marked
 * Nullable.
 */
@NonNullApi
package net.torveno.ofs.config;

import net.torveno.quack.annotation.NonNullApi;
