/*
 * Keeps the current NetworkConfig and replaces it as network state, location or proxy settings
 * change. A background thread runs an external listener binary and parses its stdout into location
 * names and interface JSON, each fed into the config. When the panel settings select a
 * "javascript" site proxy, every such change reruns the user script through Rhino, starting from a
 * config with no proxies and the native resolver, and the script's result becomes the config.
 * Every replacement goes through setNewConfig, which logs the changes and purges pooled HTTP
 * connections.
 */
package org.belrario.proxy.globals.network;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.io.FileContentsUtils;
import dk.brivinor.lib.foundation.io.SimpleUnixExec;
import dk.brivinor.lib.foundation.misc.StringUtils;
import dk.brivinor.lib.foundation.ref.FatRef;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.globals.network.dns.DnsResolverConfig;
import org.belrario.proxy.rhino.runtime.ExecutorDelegate;
import org.belrario.proxy.rhino.runtime.RhinoRuntimeCache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implements Logger by forwarding to a prefixed logger, so passing this to logChanges writes under
 * the "NetworkConfig" prefix.
 */
public class NetworkManager implements Logger {
		
	/**
	 * Volatile so getConfig can read it without the lock; every caller of setNewConfig, the only
	 * writer after construction, is a synchronized method.
	 */
	@NotNull
	private volatile NetworkConfig config = new NetworkConfig();

	private GlimmerGlobals globals;
	private Logger logger;
	
	/**
	 * The listener thread is started before the constructor returns and loops for the rest of the
	 * process's life.
	 */
	public NetworkManager(GlimmerGlobals globals) {
		this.globals = globals;
		this.logger = new PrefixedLogger(globals, "NetworkConfig");
		Thread t = new Thread(new Listener(), "NetworkConfigurationListener");
		t.start();
	}

	public void ln(@Nullable String s) {
		logger.ln(s);
	}
	
	/**
	 * An out-of-range port falls back to 80, e.g. 0 or 70000 becomes 80; an unresolvable host
	 * clears the HTTP proxy instead of keeping the old one.
	 */
	private void setStaticProxy(@NotNull XmlArgs settingsXA) throws Exception {
		String hostname = settingsXA.getReqString("network-settings/@site-proxy-host");
		int port = settingsXA.getReqInt("network-settings/@site-proxy-port");
		if (port <= 0 || port > 65535) {
			port = 80;
		}
		try {
			// test that it's resolvable:
			InetAddress.getByName(hostname);
			HostnamePort hp = new HostnamePort(hostname, port);
			setSimpleProxyConfig(hp);
		} catch(Exception ex) {
			ln("Can't resolve site-proxy: '"+hostname+"'.  Ignores http-proxy setting.");
			ln("  Error: " + ExceptionUtils.getExMsg(ex));
			setSimpleProxyConfig(null);		
		}
	}
	
	private synchronized void setInterfacesJSON(@NotNull String s) throws Exception {
		// Plain string comparison, so any byte-level change in the listener's output counts as a
		// new state.
		if (!s.equals(config.interfacesJSON)) {
			if (globals.debugNetworkConfig.get()) {
				if (config.hasFullInterfacesJSON()) {
					ln("Network state changed.");
				} else {
					ln("Got initial network JSON.");
				}
			}
			if (globals.debugNetworkConfig.get() && globals.debugVerbose) {
				ln(s);
			}
			// A diff is only dumped once a full JSON is already held, so the first report is never
			// diffed.
			if (globals.debugNetworkConfig.get() && config.hasFullInterfacesJSON()) {
				dumpDiff(config.interfacesJSON, s);
			}
			
			setNewConfig(config.withInterfacesJSON(s));
		} else {
			if (globals.debugNetworkConfig.get() && globals.debugVerbose) {
				ln("Got network settings JSON, but is unchanged.");
			}
		}
		// Runs even when the JSON is unchanged; runProxyJavascript returns at once unless the
		// proxy type is "javascript".
		runProxyJavascript();
	}
	
	private synchronized void setLocationName(@NotNull String newName) throws Exception {
		// When triEquals reports the name as unchanged, nothing is replaced and the script is not
		// rerun.
		if (StringUtils.triEquals(config.locationName, newName)) return;
		
		setNewConfig(config.withLocationName(newName));
		runProxyJavascript();
	}
	
	private synchronized void setSimpleProxyConfig(@Nullable HostnamePort hp) {
		// Also drops any SOCKS proxy and script-chosen resolver, so switching to static or none
		// leaves no script results behind.
		NetworkConfig cfg = config.withHttpProxy(hp).withSocksProxy(null);
		cfg = cfg.withDnsConfig(DnsResolverConfig.NATIVE_RESOLVER);
		setNewConfig(cfg);
	}
	
	private void setNewConfig(@NotNull NetworkConfig newConfig) {
		// Identity check: if the with... chain handed back the same object, there is no logging
		// and no connection purge.
		if (newConfig == config) return;
		// Logged before the assignment so the new config can be compared against the old one.
		newConfig.logChanges(this, config);
		config = newConfig;
		
		// Purged so open connections do not keep using the previous proxy or route.
		if (globals.httpClientCache != null) {
			globals.httpClientCache.purgeAllCurrentConnections();
		}
	}
	
	class Listener implements Runnable {
		/**
		 * Shared between check and run's catch block so a failed pass can kill the child process.
		 */
		@Nullable
		Process p;
		
		public void run() {
			int num = 0;
			while (true) {
				try {
					
					// The first pass launches at once; each later pass, after an exception or
					// after the child exits, waits one second before relaunching.
					if (num++ > 0) {
						Thread.sleep(1000);
						ln("Relaunches NetworkConfigurationListener.");
					}
					check();
				} catch(Exception ex) {
					ln("NetworkConfigurationListener got exception: "+ExceptionUtils.getExMsg(ex));
					if (globals.debugNetworkConfig.get() || ex instanceof NullPointerException) {
						ln(ExceptionUtils.getStackTraceAsString(ex));
					}
					if (p != null) {
						p.destroy();
					}
				}
			}
		}
		
		void check() throws Exception {
			String cmd = GlimmerGlobals.networkConfigListenerBinary.getPath();
			if (globals.debugNetworkConfig.get()) {
				ln("Launches2 "+cmd);
			}
			p = Runtime.getRuntime().exec(new String[] {cmd, "-continous"});
			if (p == null) throw new NullPointerException("Failed launching " + cmd);
			
			// Closing stdin lets the child see end of input, since nothing is ever written to it.
			OutputStream os = p.getOutputStream();
			if (os != null) {
				os.close();
			}
			
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			
			while (true) {
				String s = r.readLine();
				// The child has exited; cleaning up and returning makes run relaunch it.
				if (s == null) {
					r.close();
					p.destroy();
					p = null;
					return;
				}
				
				// Lines are tried in order as location, interfaces, MSG and DEBUG, and any other
				// non-blank line is logged as unhandled.
				String value = readJSON(r, s, "location:");
				if (value != null) {
					setLocationName(value);
					continue;
				}
				
				value = readJSON(r, s, "interfaces:");
				if (value != null) {
					setInterfacesJSON(value);
					continue;
				}
				
				if (s.startsWith("MSG:")) {
					ln(s.substring(4));
					continue;
				}
				
				if (s.startsWith("DEBUG:")) {
					if (globals.debugNetworkConfig.get()) {
						ln(s.substring(6));
					}
					continue;
				}
				
				if (s.trim().length() > 0) {
					ln("UNHANDLED: " + s);
				}
			}
		}
		
		@Nullable
		String readJSON(@NotNull BufferedReader r, @NotNull String json, @NotNull String expectedPrefix) throws Exception {
			if (!json.startsWith(expectedPrefix)) return null;
			
			json = json.substring(expectedPrefix.length()).trim();
			// single line case?
			if (!json.startsWith("{")) {
				json = StringUtils.zapSuffix(json, ",");
				if (json.startsWith("'")) {
					return NetworkManager.this.parseJavascriptStringLiteral(json);
				} else {
					return json;
				}
			}
			
			// multi line from listener:
			StringBuilder sb = new StringBuilder(100);
			sb.append(json).append('\n');
			
			while (true) {
				String s = r.readLine();
				if (s != null) {
					sb.append(s).append('\n');
					// Only a line that begins with '}' ends the object, so indented inner braces
					// do not stop the read.
					if (s.startsWith("}")) {
						break;
					}
				} else {
					break;
				}
			}
			return sb.toString();			
		}	
	}
	
	private String parseJavascriptStringLiteral(String s) throws Exception {
		s = s.trim();
		int len = s.length();
		if (s.charAt(0) != '\'') {
			throw new Exception("Invalid Javascript string: " + s);
		}
		StringBuilder sb = new StringBuilder(len);
		for (int i=1; i<len; i++) {
			char ch = s.charAt(i);
			
			// handle closing quote
			if (ch == '\'') {
				return sb.toString();
			}
			
			if (ch != '\\') {
				sb.append(ch);
				continue;
			}
			
			// some sort of escape
			i++;
			ch = s.charAt(i);
			switch (ch) {
			case 'x':
				ch = (char)Integer.parseInt(s.substring(i+1, i+3), 16);
				sb.append(ch);
				i += 2;
				continue;
				
			case 'u':
				ch = (char)Integer.parseInt(s.substring(i+1, i+5), 16);
				sb.append(ch);
				i += 4;
				continue;
						
			case 't':
				sb.append('\t');
				continue;
				
			case 'r':
				sb.append('\r');
				continue;
				
			case 'n':
				sb.append('\n');
				continue;
				
			case 'f':
				sb.append('\f');
				continue;
				
			case 'b':
				sb.append('\b');
				continue;
				
			default:
				sb.append(ch);
				continue;
			}
		}
		// Reached when the text ends before a closing quote.
		throw new Exception("Unterminated javascript string literal: " + s);
	}
		
	/**
	 * Reads and executes user's javascript
	 */
	private synchronized void runProxyJavascript() {
		try {
			XmlArgs settingsXA = globals.panelSettingsXA;
			// Any type other than "javascript", including the default "none", leaves the config
			// untouched.
			String type = settingsXA.getOptNonNullString("network-settings/@site-proxy", "none");
			if (!type.equals("javascript")) return;
		} catch(Exception ex) {
			ln("Error determining if using javascript proxy: " + ExceptionUtils.getExMsg(ex));
			return;
		}
		try {
		    // A missing script element yields an empty script.
		    String js = globals.panelSettingsXA.getOptNonNullString("network-settings/proxy-script", "");
		    setNewConfig(runConfigScript(js));
		} catch(Throwable ex) {
			ln("Failed executing site-wide proxy javascript: " + ExceptionUtils.getExMsg(ex));
			if (ex instanceof RhinoException) {
				RhinoException rex = (RhinoException) ex;
				// Position is only logged when Rhino reports a positive line number.
				if (rex.lineNumber() > 0) {
					ln("  line " + rex.lineNumber() + ", col " + rex.columnNumber());
				}
			}
			if (globals.debugNetworkConfig.get() || ex instanceof NullPointerException) {
				ln(ExceptionUtils.getStackTraceAsString(ex));
			}
		}
	}
	
	private synchronized void dumpDiff(@NotNull String a, @NotNull String b) {
		// Both files have fixed names in the temp directory; the method is synchronized so
		// concurrent dumps do not overwrite each other's files.
		File tmpDirF = new File(System.getProperty("java.io.tmpdir"));
		
		File aF = new File(tmpDirF, "gb-network-a.js");
		File bF = new File(tmpDirF, "gb-network-b.js");
		try {
			FileContentsUtils.saveFile(aF, a.getBytes("UTF-8"));
			FileContentsUtils.saveFile(bF, b.getBytes("UTF-8"));
			SimpleUnixExec sue = new SimpleUnixExec("diff", "--unified", aF.getPath(), bF.getPath());
			sue.setWantsStdoutAsString(true);
			sue.setWantsStderrAsString(true);
			sue.run();
			// diff exits non-zero when the files differ; the text before the first "\n@@" hunk
			// header (the file name lines) is cut off.
			if (sue.getResultCode() != 0) {
				String s = sue.getStdoutAsString();
				int idx = s.indexOf("\n@@");
				if (idx > 0) {
					s = s.substring(idx + 1);
				}
				ln("state diff:\n" + s);
				ln("-----------------------------------------");
			} else {
				ln("No state diff.");
			}
		} catch(Exception ex) {
			ln("Got exception creating network state diff: " + ExceptionUtils.getExMsg(ex));
		}
		// Deleted whether or not the diff succeeded.
		if (aF.exists()) {
			if (!aF.delete()) {
				ln("Can't delete tmp file: " + aF);
			}
		}
		if (bF.exists()) {
			if (!bF.delete()) {
				ln("Can't delete tmp file: " + bF);
			}
		}

	}
	
	/**
	 * Carries the starting config to the script's global object through a FatRef; runConfigScript
	 * reads that ref after execution as the script's result.
	 */
	class Delegate implements ExecutorDelegate<NetworkConfigGlobalObject> {
		@NotNull
		FatRef<NetworkConfig> networkConfigRef;
		
		Delegate(@NotNull NetworkConfig config) {
			this.networkConfigRef = new FatRef<NetworkConfig>(config);
		}
		
		@Override
		@NotNull
		public NetworkConfigGlobalObject create(
				@NotNull ScriptableObject scope,
				@NotNull Scriptable defaultPrototype) throws Exception {
			return new NetworkConfigGlobalObject(globals, scope, defaultPrototype);
		}

		@Override
		public void prepare(
				@NotNull NetworkConfigGlobalObject callback,
				@NotNull Context ctx) throws Exception {
			callback.prepareNetworkConfigCallback(globals, ctx, networkConfigRef);
		}

		@Override
		public void executionDone(@NotNull NetworkConfigGlobalObject callback)
				throws Exception {			
		}
	}
		
	/**
	 * A new runtime id is made only when the script text differs from previousJS; identical text
	 * reuses the id passed to rhinoRuntimeCache.
	 */
	private int jsRuntimeId;
	private String previousJS;
	
	@NotNull
	private synchronized NetworkConfig runConfigScript(@NotNull String js) throws Exception {
		if (globals.debugNetworkConfig.get() && globals.debugVerbose) {
			ln("Executes site-wide proxy script.\n");
		}
		if (!js.equals(previousJS)) {
			jsRuntimeId = RhinoRuntimeCache.makeNewRuntimeId();
			previousJS = js;
		}
		long st0 = System.currentTimeMillis();
		// the script starts from the current config without proxies and with the native resolver
		NetworkConfig plainConfig = this.config.withSocksProxy(null).withHttpProxy(null);
		plainConfig = plainConfig.withDnsConfig(DnsResolverConfig.NATIVE_RESOLVER);
		
		Delegate delegate = new Delegate(plainConfig);
		globals.rhinoRuntimeCache.execute(delegate, jsRuntimeId, js, "site-wide proxy script");
		if (globals.debugNetworkConfig.get() && globals.debugVerbose) {
		    long dur = System.currentTimeMillis() - st0;
		    ln("Proxy javascript exec time: " + dur + " msecs.");
		}
		// Whatever the ref holds after execution is returned, which is plainConfig if it was never
		// replaced.
		return delegate.networkConfigRef.get();
	}

	/**
	 * Returns quietly while panel settings are absent; "static" sets a fixed HTTP proxy,
	 * "javascript" reruns the script, and anything else clears the proxies. Connections are purged
	 * at the end even when setNewConfig already did so.
	 */
	public synchronized void notifyPrefsChanged() throws Exception {
		XmlArgs settingsXA = globals.panelSettingsXA;
		if (settingsXA == null) return;
		
		String s = settingsXA.getOptNonNullString("network-settings/@site-proxy", "none");
		if (s.equals("static")) {
			setStaticProxy(settingsXA);
		} else if (s.equals("javascript")) {
			// Also executes javascript and changes the config:
			runProxyJavascript();
		} else {
			setSimpleProxyConfig(null);
		}
		
		globals.httpClientCache.purgeAllCurrentConnections();
	}
	
	@NotNull
	public NetworkConfig getConfig() {
		return config;
	}

	/**
	 * Runs the script against the current config without installing the result; exceptions reach
	 * the caller, and the diff is only logged with network debugging on. It still updates
	 * previousJS and the runtime id.
	 */
	public synchronized void validateProxyJavascript(@NotNull String js) throws Exception {
		NetworkConfig oldConfig;
		NetworkConfig newConfig;
		synchronized(this) {
			oldConfig = config;
			newConfig = runConfigScript(js);				
		}
		if (globals.debugNetworkConfig.get() && !newConfig.equals(oldConfig)) {
			ln("Config script diff:");
			newConfig.logChanges(this, oldConfig);
		}
	}

}
