@NonNullApi
package net.torveno.ofs.libc;

import net.torveno.quack.annotation.NonNullApi;
