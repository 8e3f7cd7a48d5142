/*
 * Command-line entry point for the overlay filesystem. It reads the upper, lower and mount
 * directories and the config file, checks that the three directories exist, and unmounts any FUSE
 * mount left at the mount point. It then runs OverlayFS until it stops. The result becomes the
 * exit code: 0 after a normal run, 1 after printing help, 2 when a directory is missing.
 */
package net.torveno.ofs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.util.PathConverter;

import net.torveno.ofs.config.Config;
import net.torveno.quack.collection.ColUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main {
    static {
        // This sits in the static initializer ahead of LOGGER so Log4j can see the property before
        // its logger context is created.
        System.setProperty("LoggerContext.shutdownHookEnabled", "false");
    }

    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String[] args) throws Throwable {
        //noinspection CallToSystemExit
        System.exit(mainI(args));
    }

    private static int mainI(String[] args) throws Throwable {

        var parser = new OptionParser();
        parser.nonOptions();
        var helpOpt = parser.acceptsAll(List.of("h", "help"), "Prints this help.").forHelp();
        var upperSpec = parser.acceptsAll(List.of("upper"), "The path to the upper directory.").requiredUnless(helpOpt).withRequiredArg().withValuesConvertedBy(new PathConverter());
        var lowerSpec = parser.acceptsAll(List.of("lower"), "The path to the lower directory.").requiredUnless(helpOpt).withRequiredArg().withValuesConvertedBy(new PathConverter());
        var mountSpec = parser.acceptsAll(List.of("mount"), "The path to the mount directory.").requiredUnless(helpOpt).withRequiredArg().withValuesConvertedBy(new PathConverter());
        var configSpec = parser.acceptsAll(List.of("config"), "The path to the config file.").requiredUnless(helpOpt).withRequiredArg().withValuesConvertedBy(new PathConverter());

        // Joptsimple throws here if a required option is absent and -h/--help was not given.
        var optSet = parser.parse(args);
        if (optSet.has(helpOpt)) {
            parser.printHelpOn(System.err);
            return 1;
        }
        var upperDir = optSet.valueOf(upperSpec).toAbsolutePath().normalize();
        var lowerDir = optSet.valueOf(lowerSpec).toAbsolutePath().normalize();
        var mountDir = optSet.valueOf(mountSpec).toAbsolutePath().normalize();
        // The config path is used as given, while the three directories are made absolute and
        // normalized.
        var configFile = optSet.valueOf(configSpec);

        if (Files.notExists(upperDir)) {
            LOGGER.error("Expected upper dir to exist.");
            return 2;
        }
        if (Files.notExists(lowerDir)) {
            LOGGER.error("Expected lower dir to exist.");
            return 2;
        }
        if (Files.notExists(mountDir)) {
            LOGGER.error("Expected mount dir to exist.");
            return 2;
        }

        tryCleanupMount(mountDir);

        // start() launches the filesystem and join() blocks until it ends. Try-with-resources then
        // closes it, even when join throws.
        try (var fs = new OverlayFS(upperDir, lowerDir, mountDir, new Config(configFile))) {
            fs.addShutdownHook();
            fs.start();
            fs.join();
        }
        return 0;
    }

    private static void tryCleanupMount(Path mountDir) {
        LOGGER.info("Trying to cleanup old mount.");
        try {
            // The method returns early only when /proc/mounts holds an entry with /dev/fuse as its
            // source at mountDir. If the file cannot be read, the code falls through and still
            // tries to unmount.
            if (!ColUtils.anyMatch(Files.readAllLines(Path.of("/proc/mounts")), e -> e.startsWith("/dev/fuse " + mountDir))) return;
            LOGGER.info("Unmounting old mount.");
        } catch (IOException ex) {
            LOGGER.warn("Failed to read /proc/mounts");
        }

        // The exit status of umount is not checked. An I/O failure or an interrupt while waiting
        // is rethrown as an unchecked exception, which ends startup.
        var builder = new ProcessBuilder("umount", mountDir.toString());
        try {
            builder.start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }

        LOGGER.info("Previous mount cleared.");
    }
}
