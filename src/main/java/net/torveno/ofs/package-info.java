/**
 * Annotates the whole net.torveno.ofs package with NonNullApi.
 */
@NonNullApi
package net.torveno.ofs;

import net.torveno.quack.annotation.NonNullApi;
