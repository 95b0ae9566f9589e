/*
 * Redirects System.out and System.err into a log file and rolls that file once it grows past a
 * size limit and the last roll is old enough. LogStream buffers output up to each newline; every
 * flush writes to the file, adds to a running size and may roll, renaming the live file to a
 * timestamped archive and switching to a fresh one. Messages from LogStream itself pass through
 * the date prefix and the redirected System.err back into the same stream, which is why rolling is
 * guarded against re-entry. After a roll, older archives are pruned.
 */
package org.belrario.proxy.globals.log;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.misc.ByteBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.util.ResourceUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the programmable interface to the log file writer.
 * <p>
 * Included is logic for deleting old log files w/o filling the storage device.
 * The logfile is rolled once it exceeds a size limit and has lived for a
 * minimum time, and archived logfiles beyond app. 25 MB in total are deleted.
 */
public class RollingLogfile extends DatePrefixedLogger {
    private static final File logDirF =
        new File("/Library/Logs/BelraRio");
    private static final File logF =
        new File(logDirF, "BelraRio.log");
    private static final File launchdLogF =
        new File(logDirF, "Launchd.log");

    private static final long mb = (1024 * 1024);
    private static final long archiveTrimSize = 25 * mb;
    /**
     * Normal mode rolls once the file is past 2 MB and 5 minutes have passed since the last roll;
     * the debug pair below raises these to 20 MB and 60 minutes.
     */
    private static final long normalModeLogfileRollSize = 2 * mb;
    private static final long normalModeMinLifetime = 5 * 60 * 1000; // 5 min.

    private static final long debugModeLogfileRollSize = 20 * mb;
    private static final long debugModeMinLifetime = 60 * 60 * 1000; // 60 min.

    /**
     * The log stream is stored statically, so only a single one is ever
     * created.
     */
    private static LogStream logStream;

    /**
     * If the log directory is missing, nothing is redirected and output stays on the original
     * stderr.
     */
    public RollingLogfile(GlimmerGlobals globals) throws IOException {
        if( !logDirF.exists() ) {
            System.err.println("BelraRio is missing log file directory: "
                + logDirF.getPath());
            System.err.println("PLEASE REINSTALL BELRARIO!!!");
            return;
        }

        // Only the first instance redirects output; a later one just prints a note, which lands in
        // the existing stream.
        if( logStream != null ) {
            System.err.println("Has already created RollingLogFile instance.");
            return;
        }
        // Passing this sends LogStream's own messages through the date prefix and System.err,
        // which after the redirect is the LogStream itself.
        logStream = new LogStream(this, globals);
        // 644 gives the owner read/write access and everyone else read access.
        setLogfilePermissions(logF);
        setLogfilePermissions(launchdLogF);
    }

    // Set up PrintStream for capturing writes to System.err/System.out.
    static class LogStream extends OutputStream implements Logger {

        @NotNull
        private final GlimmerGlobals globals;
        /**
         * Tags this stream's own messages with LogFile before they reach the date-prefixing
         * parent.
         */
        private final Logger logger;
        /**
         * Holds bytes until a newline arrives, so each line reaches the file in one write.
         */
        private final ByteBuffer bb = new ByteBuffer(200);
        /**
         * The live file's stream; doRollLogfile replaces it with the stream on the new file.
         */
        private FileOutputStream fos;
        /**
         * Bytes written to the live file, seeded from its length at startup, so content from
         * earlier runs counts toward the roll limit.
         */
        private long currentLogsize;
        /**
         * Starts at 0, so the first roll only needs the size limit to be exceeded.
         */
        private long lastRolltime;
        /**
         * Set while a roll runs, so log output written during the roll cannot start a nested roll
         * on the same thread.
         */
        private boolean isRollingLogfile;

        LogStream(@NotNull Logger parentLogger, @NotNull GlimmerGlobals globals)
            throws IOException
        {
            this.globals = globals;
            // This note is printed before System.err is redirected below, so it goes to the
            // original stderr, not to BelraRio.log.
            if( launchdLogF.exists() && launchdLogF.length() == 0 ) {
                System.err.println("Only problems starting the proxy server is written to this file,");
                System.err.println("so it should usually be empty.");
                System.err.println();
                System.err.println("The proxy server logs to " + logF.getName());
                System.err.flush();
            }
            // Opens in append mode, so earlier content of the log is kept.
            fos = new FileOutputStream(logF, true);
            currentLogsize = logF.length();
            logger = new PrefixedLogger(parentLogger, "LogFile");
            // With autoflush on, println reaches flush(), so each printed line is written out at
            // once.
            PrintStream pw = new PrintStream(this, true, "UTF-8");
            System.setErr(pw);
            System.setOut(pw);
            System.err.println(separatorLine);
        }

        @Override public synchronized void write(
            byte[] bytes, int offset, int len) throws IOException
        {
            bb.append(bytes, offset, len);
            // Byte 10 is the newline; a chunk that ends one line is written out at once.
            if( len > 0 && bytes[offset + len - 1] == 10 ) flush();
        }

        @Override public synchronized void write(final int ch) throws IOException {
            bb.append(ch);
            if( ch == 10 ) flush();
        }

        /**
         * The debug flag is read on every flush, so changing it takes effect at the next line.
         * Example, normal mode: a file at 2.1 MB whose last roll was 6 minutes ago rolls, but the
         * same file rolled 3 minutes ago does not.
         */
        @Override public synchronized void flush() throws IOException {
            if( bb.length() == 0 ) return;

            bb.writeTo(fos);
            currentLogsize += bb.length();
            bb.clear();

            long minLifeTime;
            long minRollSize;
            if( globals.debugFlag ) {
                minLifeTime = debugModeMinLifetime;
                minRollSize = debugModeLogfileRollSize;
            } else {
                minLifeTime = normalModeMinLifetime;
                minRollSize = normalModeLogfileRollSize;
            }
            long now = System.currentTimeMillis();
            if( currentLogsize > minRollSize &&
                now > lastRolltime + minLifeTime )
            {
                rollLogfile();
            }
        }

        private synchronized void rollLogfile() throws IOException {
            if( isRollingLogfile ) return;
            try {
                isRollingLogfile = true;
                doRollLogfile();
            } finally {
                isRollingLogfile = false;
            }
        }

        /**
         * The size and time are reset first, so lines logged during the roll do not meet the
         * limits again. Names have minute resolution; a second roll within the same minute finds
         * the archive present and is skipped, but only after the reset, so the next try waits a
         * full minimum lifetime.
         */
        private synchronized void doRollLogfile() throws IOException {
            currentLogsize = 0;
            lastRolltime = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd__HH-mm");
            sdf.setTimeZone(TimeZone.getDefault());
            String date = sdf.format(new Date());

            FileOutputStream fos2 = null;
            File tmpF = new File(logDirF, "new-" + date + ".txt");
            File archivedF = new File(logDirF, "old-" + date + ".txt");

            if( archivedF.exists() ) {
                ln("Would have rolled logfile,"
                    + " but archive file already exists: "
                    + archivedF.getName());
                return;
            }

            try {
                // Opening the temp file creates it empty. Afterwards the live file is renamed to
                // the archive and the temp file takes the live name, while fos still points at the
                // renamed file.
                fos2 = new FileOutputStream(tmpF);
                setLogfilePermissions(tmpF);
                if( !logF.renameTo(archivedF) ) {
                    throw new IOException("Can't rename logfile to " + archivedF);
                }
                if( !tmpF.renameTo(logF) ) {
                    throw new IOException("Can't rename tmp logfile to " + logF.getName());
                }

                // create and delete a dummy file in the log directory to
                // nudge Console.app.
                try {
                    new FileOutputStream(tmpF).close();
                    if( !tmpF.delete() ) {
                        ln("Could not delete dummy file: " + tmpF.getName());
                    }
                } catch( Exception ex ) {
                    ln("Had problem fooling Console.app: " + ExceptionUtils.getExMsg(ex));
                }

                String s = "\n\n\n" + separatorLine
                    + "\n"
                    + DatePrefixedLogger.getDatePrefix()
                    + " [LogFile] "
                    + "Rolls logfile. This file will be archived as "
                    + archivedF.getName() + "\n" + separatorLine
                    + "\n";
                // The closing note goes through the old stream and so ends up in the archive; then
                // the streams swap, and fos2 is cleared so the catch block cannot close the new
                // live stream.
                fos.write(s.getBytes("UTF-8"));
                fos.close();
                fos = fos2;
                fos2 = null;

                setLogfilePermissions(logF);

                s = separatorLine + "\n"
                    + DatePrefixedLogger.getDatePrefix()
                    + " [LogFile] "
                    + "Rolled logfile. "
                    + " Previous log is archived in " + archivedF.getName() +
                    "\n" + separatorLine + "\n";
                // The opening note goes to the new live file.
                fos.write(s.getBytes("UTF-8"));

            } catch( Exception ex ) {
                // This message goes back into this stream; the re-entry flag stops it from
                // starting another roll.
                System.err.println("Can't roll logfile: " + ExceptionUtils.getExMsg(ex));
                if( fos2 != null ) fos2.close();
                if( tmpF != null && tmpF.exists() ) {
                    if( !tmpF.delete() ) {
                        System.err.println("Can't delete tmp file: " + tmpF);
                    }
                }
            }
            // Runs after a failed roll too, but not when the roll was skipped because the archive
            // already existed.
            zapOldArchivedLogfiles();
        }

        /**
         * The names embed yyyy-MM-dd__HH-mm, so sorting by path puts them in time order. Every
         * kept file adds at most 4 MB to the sum; once the sum passes 25 MB, every older file is
         * deleted. Example: 2 MB archives reach 26 MB after 13 files, so the newest plus 13 are
         * kept; 20 MB debug archives are counted as 4 MB each, so the newest plus 7 are kept.
         */
        private void zapOldArchivedLogfiles() {
            try {
                File[] files = logDirF.listFiles();
                if( files == null ) return;
                List<File> candidates = new ArrayList<File>();

                for( File f : files ) {
                    String fn = f.getName();
                    if( fn.startsWith("old-") && fn.endsWith(".txt") ) {
                        candidates.add(f);
                    }
                }
                if( candidates.isEmpty() ) return;
                // newest archive files first
                Collections.sort(candidates);
                Collections.reverse(candidates);
                // leave youngest file alone
                candidates.remove(0);

                long sumSize = 0;
                boolean didDeleteFile = false;
                for( File f : candidates ) {
                    if( sumSize > archiveTrimSize ) {
                        if( !f.delete() ) {
                            // A failed delete jumps to the catch block and stops further deletions
                            // for this roll.
                            throw new IOException("Can't delete old logfile: " +
                                f.getName());
                        }
                        didDeleteFile = true;
                        ln("Deleted old logfile: " + f.getName());
                    } else {
                        // count at most 4 MB per file
                        sumSize += Math.min(f.length(), 4 * mb);
                    }
                }

                // The reported size covers only the counted files, with the cap applied, and
                // leaves out the newest archive.
                if( didDeleteFile ) ln("Total archive size is now: "
                    + (sumSize / mb) + " MB.");
            } catch( Exception ex ) {
                ln("Got exception zapping old log files: " + ExceptionUtils.getExMsg(ex));
                ln(ExceptionUtils.getStackTraceAsString(ex));
            }
        }

        /**
         * The message goes through the LogFile tag, the date prefix and System.err, and so back
         * into this stream.
         */
        @Override public void ln(@Nullable String s) {
            logger.ln(s);
        }
    }

    private static final String separatorLine = "===============================================================================================";

    private static void setLogfilePermissions(File f) {
        ResourceUtils.setPermissions(f, "644");
    }
}
