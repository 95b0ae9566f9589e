/*
 * Runs an external command and collects its output. Setters only work before run() and getters
 * only after it has finished, because both check startTime and the done flag. run() starts the
 * process with Runtime.exec and then drives three streams at once. Stdout is read on its own
 * thread, and stdin is written on another thread when data was set. Stderr is read line by line on
 * the calling thread. After that it joins the threads, waits for the exit code and destroys the
 * process. The static helpers build the shell-quoted command text used in logs.
 */
package dk.brivinor.lib.foundation.io;

import dk.brivinor.lib.foundation.misc.ArrayUtils;
import dk.brivinor.lib.foundation.misc.ByteBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs an external command with control over its environment, working directory,
 * stdin data and the handling of stdout and stderr.
 */
public class SimpleUnixExec {
  /**
   * Each new instance takes the next number, starting at 100, and uses it as the id in its log
   * prefix.
   */
  private static int nextProgramId = 100;
  private final int programId = nextProgramId++;
  private boolean logStderrToSystemErr = true;
  private boolean logStdoutToSystemErr = true;
  private boolean debugFlag;
  private final boolean debugVerbose = false;
  private boolean hasPrintedProgramId = false;

  private final String[] cmd;
  private String[] env;
  private final String commandDesc;
  private File workingDirF;

  private Process theProcess;
  private boolean hasDestroyed = false;

  private StringBuilder stdoutSB;
  private StringBuilder stderrSB;

  private ByteBuffer stdoutBB;

  private boolean wantsStdoutAsString;
  private boolean wantsStdoutAsBytes;
  private boolean wantsStderr;
  private OutputStream stdoutStream;

  private InputStream is =null;
  private InputStream es =null;
  private OutputStream os =null;

  /**
   * Stays -1 unless waitFor() completes in doRun.
   */
  private int resultCode=-1;
  /**
   * Set by the stdout thread and rethrown by doRun after the join, so a stdout read failure fails
   * run().
   */
  private Exception stdoutException;

  private byte[] stdinData;
  /**
   * Zero means not launched; checkNotStarted and checkDone both use it as the lifecycle marker.
   */
  private long startTime;
  private boolean done;

  private StderrFilter stderrFilter;
  private String charset="UTF-8";

  /**
   * Captures stdout as a string and passes stderr through to the log. Any non-zero exit code
   * throws. Surrounding whitespace is trimmed, so output "abc\n" returns "abc".
   */
  public static String backtick(String ...cmd) throws Exception {
    SimpleUnixExec sue = new SimpleUnixExec(cmd);
    sue.setLogStdoutToSystemErr(false);
    sue.setWantsStdoutAsString(true);
    sue.setLogStdoutToSystemErr(false);
    sue.setLogStderrToSystemErr(true);
    sue.run();
    int r = sue.getResultCode();
    if (r != 0) throw new Exception("cmd exited with resultcode " + r + ": "
      + Arrays.toString(cmd));
    return sue.getStdoutAsString().trim();
  }

  /**
   * commandDesc uses the same quoting as quoteArguments and is printed only as the first line of
   * logging.
   */
  public SimpleUnixExec(String ...cmd) {
    this.cmd = cmd;
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<cmd.length; i++) {
      if (i>0) sb.append(' ');
      appendShellQuotedParam(sb, cmd[i]);
    }
    commandDesc = sb.toString();
  }

  public void setEnvironment(String[] env) throws IOException {
    checkNotStarted();
    this.env = env;
  }

  /**
   * When no environment was set yet, the given variables become the whole environment, so
   * Runtime.exec passes the child only these instead of the inherited ones.
   */
  public void addToEnvironment(String[] additionalVars) throws IOException {
    checkNotStarted();
    if (env == null) {
      // just add these.
      setEnvironment(additionalVars);
      return;
    }
    env=ArrayUtils.concat(env,additionalVars);
  }

  public String[] getEnvironmentCopy() {
    if (env == null) return null;
    String[] ss=new String[env.length];
    System.arraycopy(env,0,ss,0,env.length);
    return ss;
  }

  public void setWorkingDir(File dirF) throws IOException {
    checkNotStarted();
    workingDirF=dirF;
  }

  public void setLogStderrToSystemErr(boolean flag) throws IOException {
    checkNotStarted();
    logStderrToSystemErr = flag;
  }

  public void setLogStdoutToSystemErr(boolean flag) throws IOException {
    checkNotStarted();
    logStdoutToSystemErr = flag;
  }

  public void setWantsStdoutAsString(boolean flag) throws IOException {
    checkNotStarted();
    wantsStdoutAsString=flag;
  }

  public void setStdoutStream(OutputStream os) throws IOException {
    checkNotStarted();
    stdoutStream = os;
  }

  /**
   * Also turns off stdout logging. Calling setLogStdoutToSystemErr(true) afterwards turns it back
   * on.
   */
  public void setWantsStdoutAsBytes(boolean flag) throws IOException {
    checkNotStarted();
    wantsStdoutAsBytes = flag;
    logStdoutToSystemErr = false;
  }

  /**
   * Also turns off stderr logging, so captured lines are not echoed unless logging is re-enabled
   * later.
   */
  public void setWantsStderrAsString(boolean flag) throws IOException {
    checkNotStarted();
    wantsStderr = flag;
    logStderrToSystemErr = false;
  }

  public void setDebugFlag(boolean flag) throws IOException {
    checkNotStarted();
    debugFlag = flag;
  }

  public String getStdoutAsString() throws IOException {
    checkDone();
    return stdoutSB != null ? stdoutSB.toString() : null;
  }

  public byte[] getStdoutAsBytes() throws IOException {
    checkDone();
    return stdoutBB != null ? stdoutBB.toBytes() : null;
  }

  public String getStderr() throws IOException {
    checkDone();
    return stderrSB != null ? stderrSB.toString() : null;
  }

  public void setStdin(byte[] b) throws IOException {
    checkNotStarted();
    stdinData = b;
  }

  public void run() throws Exception {
    checkNotStarted();
    doRun();
  }

  public int getResultCode() throws IOException {
    checkDone();
    return resultCode;
  }

  /**
   * Unlike the other setters, this and setCharset do not check whether the process has started.
   */
  public void setStderrFilter(StderrFilter filter) {
    stderrFilter = filter;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  private void doRun() throws Exception {
    startTime = System.currentTimeMillis();
    if (debugFlag) {
      logLine("Running..");
      if (env != null) {
        for (int i=0; i<env.length; i++) System.err.println("env[" + i + "]: " + env[i]);
      }
    }
    // stderrSB is only allocated when capture was requested, so getStderr returns null otherwise.
    if (wantsStderr) stderrSB = new StringBuilder();

    long st = System.currentTimeMillis();
    theProcess = Runtime.getRuntime().exec(cmd, env, workingDirF);
    BufferedReader reader = null;
    Thread stdoutThread = null;
    try {
      os = theProcess.getOutputStream();
      is = new BufferedInputStream(theProcess.getInputStream());
      // Stderr is read here while stdout is drained on another thread, so the child is not blocked
      // by a full pipe on either stream.
      es = new BufferedInputStream(theProcess.getErrorStream(), 128);
      reader = new BufferedReader(new InputStreamReader(es,charset));
      stdoutThread = new Thread(new StdoutReader());
      stdoutThread.start();
      Thread stdinThread = null;
      if (stdinData != null) {
        stdinThread = new Thread(new StdinWriter());
        stdinThread.start();
      } else {
        // Without stdin data the pipe is closed at once, so a child that reads stdin sees end of
        // input instead of waiting.
        os.close();
      }

      while (true) {
        String s = reader.readLine();
        if (s == null) break;
        // A line the filter rejects is dropped from both the captured text and the log.
        if (stderrFilter == null || stderrFilter.include(s)) {
          if (stderrSB != null) {
            stderrSB.append(s);
            stderrSB.append("\n");
          }
          if (logStderrToSystemErr) {
            logLine(s);
          }
        }
      }
      if (debugFlag) logLine("Done reading stderr");
      es.close();
      if (stdinThread != null) {
        stdinThread.join();
      }

      stdoutThread.join();
      if (debugFlag) logLine("Done waiting for stdout");
      // Rethrowing here still runs the finally block, which closes the streams and destroys the
      // process.
      if (stdoutException != null) throw stdoutException;

      reader.close();
      is.close();

      if (debugFlag) logLine("calls waitFor()");
      // waitFor() comes only after stderr and stdout have been read to their end.
      resultCode = theProcess.waitFor();
      if (debugFlag) logLine("waitFor() done, returned " + resultCode);

    } finally {
      try {
        if (reader != null) reader.close();
        if (os != null) os.close();
        if (is != null) is.close();
        if (es != null) es.close();
        // destroy() guards with hasDestroyed, so the later call after the finally block does
        // nothing.
        destroy();
      } catch (IOException ex) {
        System.err.println("Got exception while closing process: "
          + ex.getMessage());
      }
    }
    destroy();
    if (stdoutThread != null) stdoutThread.join();  // by now it should already be almost done.

    long dur = System.currentTimeMillis()-st;
    if (debugFlag) logLine("Done running in " + dur + " msecs, resultcode = " + resultCode);
    // done is set only on a normal finish; after an exception, the getters keep throwing.
    done = true;
  }

  /**
   * Writes all stdin bytes and then closes the pipe so the child sees end of input. Its failures
   * are only printed and do not fail run().
   */
  private class StdinWriter implements Runnable {
    public void run() {
      try {
        writeInput();
      } catch (Exception ex) {
        System.err.println("Got exception from writing stdin: " + ex);
      }
    }

    void writeInput() throws Exception {
      if (stdinData != null) os.write(stdinData);
      os.close();
    }
  }

  /**
   * Only one sink is used for stdout, picked in this order: the caller's stream, bytes, string,
   * logging, or plain draining. Any exception is kept for doRun to rethrow.
   */
  private class StdoutReader implements Runnable {
    public void run() {
      try {
        readOutput();
      } catch (Exception ex) {
        System.err.println("Got exception from reading stdout: " + ex);
        stdoutException = ex;
      }
    }

    /**
     * Holds the partial line that logByte has not yet printed.
     */
    private StringBuilder sb;

    void readOutput() throws Exception {
      if (stdoutStream != null) {
        byte[] buffer = new byte[65536];
        int i;
        int num = 0;
        int numReads = 0;
        while ((i=is.read(buffer)) >= 0) {
          // A zero-length read is skipped; the loop ends only at -1 (end of stream).
          if (i == 0) continue;
          stdoutStream.write(buffer,0,i);
          numReads++;
          num += i;
        }
        stdoutStream.flush();
        if (debugFlag) {
          logLine("Stdout reader done, " + num + " bytes in " + numReads + " reads"
            + (numReads > 0 ? " = " + (num/numReads) + " bytes/read" : ""));
        }
      } else if (wantsStdoutAsBytes) {
        // Reads one byte at a time from the buffered stream and feeds each to logByte, which only
        // prints when logging was re-enabled after setWantsStdoutAsBytes.
        stdoutBB = new ByteBuffer(256);
        int i;
        while ((i=is.read()) != -1) {
          stdoutBB.append((byte)i);
          logByte(i);
        }
      } else if (wantsStdoutAsString) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is,charset));
        stdoutSB = new StringBuilder(100);
        int i;
        while ((i=reader.read()) != -1) {
          // Characters are already decoded with the charset here, so logByte receives chars, not
          // raw bytes.
          stdoutSB.append((char)i);
          logByte(i);
        }
      } else if (logStdoutToSystemErr) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is,charset));
        String s;
        while ((s=reader.readLine()) != null) logLine(s);
      } else {
        // Nothing takes stdout, but it is still read to its end so the child cannot block on a
        // full pipe.
        byte[] buffer = new byte[65536];
        while (is.read(buffer) >= 0) {}
      }
      // Prints a last line that had no trailing newline: output "a\nb" logs "a" in the loop and
      // "b" here.
      if (logStdoutToSystemErr && sb != null && sb.length() > 0) {
        logByte((int)'\n');
      }
    }

    /**
     * Collects characters until a newline, then logs the collected line and clears the buffer.
     */
    private void logByte(int ch) {
      if (!logStdoutToSystemErr) return;
      if (sb == null) sb = new StringBuilder();
      if (ch == '\n') {
        logLine(sb.toString());
        sb.setLength(0);
      } else sb.append((char)ch);
    }
  }

  private void checkDone() throws IOException {
    if (startTime==0) {
      throw new IOException("Sub process has not been launched yet.");
    }
    if (!done) {
      throw new IOException("Sub-process is not done running.");
    }
  }

  private void checkNotStarted() throws IOException {
    if (startTime>0) {
      throw new IOException("Sub process has already been launched.");
    }
  }

  /**
   * The flag is set before the recursive call, so the command text is printed once and the
   * recursion stops. The prefix is the id and the milliseconds since start, e.g. "##[101.350] ".
   * Both the stdout thread and the calling thread call this.
   */
  protected void logLine(String s) {
    if (!hasPrintedProgramId) {
      hasPrintedProgramId = true;
      logLine(commandDesc);
    }
    long t = System.currentTimeMillis() - startTime;
    System.err.println("##[" + programId + "." + t + "] " + s);
  }

  /**
   * Runs once per instance; later calls find hasDestroyed set and return.
   */
  private void destroy() {
    if (theProcess != null && !hasDestroyed) {
      hasDestroyed = true;
      if (debugFlag) logLine("calls destroy()");
      theProcess.destroy();
      if (debugFlag) logLine("destroy done.");
    }
  }

  public static interface StderrFilter {
    public boolean include(String line);
  }

  /**
   * A null array gives an empty string; {"ls", "a b"} gives "ls 'a b'".
   */
  @NotNull
  public static String quoteArguments(@Nullable String[] cmd) {
    if (cmd == null) return "";
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<cmd.length; i++) {
      if (i>0) sb.append(' ');
      appendShellQuotedParam(sb, cmd[i]);
    }
    return sb.toString();
  }

  /**
   * Null and empty both give ''. Safe text is appended as is, and everything else is wrapped in
   * single quotes, so "it's" becomes 'it'\''s'.
   */
  public static void appendShellQuotedParam(@NotNull StringBuilder sb, @Nullable String s) {
    if (s==null || s.isEmpty()) sb.append("''");
    else if (shellSafe(s)) sb.append(s);
    else {
      int len = s.length();
      sb.append("'");
      for (int i = 0; i < len; i++) {
        char ch = s.charAt(i);
        // A quote ends the quoted part, adds an escaped quote and opens a new part, as a backslash
        // escapes nothing inside single quotes. Characters below space become a backslash plus
        // the character shifted by 64, so newline (10) is written as \J (74).
        if (ch == '\'') {
          sb.append("'\\'");
        } else if (ch < ' ') {
          sb.append('\\');
          ch += 64;
        }
        sb.append(ch);
      }
      sb.append("'");
    }
  }

  /**
   * True only if every character is in the allowed set, so "a#b" stays bare while "#a" and "a b"
   * get quoted.
   */
  private static boolean shellSafe(String s) {
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char ch = s.charAt(i);
      if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
          || ch =='-' || ch =='_' || ch =='.' || ch =='/'
          || ch ==':' || ch ==',' || ch =='=' || ch =='+'
          || (ch=='#' && i>0) // A leading '#' would start a comment, so it has to be quoted
        )) return false;
    }
    return true;
  }

}
