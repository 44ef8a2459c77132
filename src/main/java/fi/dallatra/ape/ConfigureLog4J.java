/*
 * Sets up log4j so the app logs both to logcat and to a size-rolled file under the app's data
 * directory. It also records that directory in AppGlobals as both the log root and the app data
 * root for other code. configure runs at most once per process. configureForUnitTests logs to
 * logcat only and reuses whatever AppGlobals.LogFileRoot already holds for the file name.
 */
package fi.dallatra.ape;

import android.content.Context;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ConfigureLog4J
{
    private static boolean alreadyConfigured = false;

    public static void configure(Context context)
    {
        if (alreadyConfigured)
        {
            return;
        }

        // The flag is set before any setup step, so a failure later in this method still prevents
        // a retry.
        alreadyConfigured = true;

        final LogConfigurator logConfigurator = new LogConfigurator();

        AppGlobals.LogFileRoot = context.getApplicationInfo().dataDir + File.separator + "ape";
        AppGlobals.AppDataRoot = context.getApplicationInfo().dataDir + File.separator + "ape";

        (new File( AppGlobals.LogFileRoot)).mkdir();

        String logdir = AppGlobals.LogFileRoot + File.separator + "ape.log";

        logConfigurator.setFileName(logdir);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setFilePattern("%d [%c] %p: %m%n");
        logConfigurator.setUseFileAppender(true);
        logConfigurator.setImmediateFlush(true);
        // Each file is capped at 512 KiB with up to 8 backups, so about 4.5 MiB of logs is kept in
        // total.
        logConfigurator.setMaxFileSize(512 * 1024);
        logConfigurator.setMaxBackupSize(8);

        logConfigurator.configure();


        final Logger log = Logger.getLogger(ConfigureLog4J.class.getSimpleName());
        log.info("-- LogConfigurator configured successfully! --");

        log.debug("LOG PATH: " + logdir);
    }

    public static void configureForUnitTests() {
        final LogConfigurator logConfigurator = new LogConfigurator();

        String logdir =  AppGlobals.LogFileRoot + File.separator + "ape.log";

        logConfigurator.setFileName(logdir);

        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setFilePattern("%d [%c] %p: %m%n");
        logConfigurator.setUseFileAppender(false);

        logConfigurator.configure();
    }
}
