/**
 * Applies the NonNullApi annotation to the whole util package.
 */
@NonNullApi
package net.torveno.ofs.util;

import net.torveno.quack.annotation.NonNullApi;
