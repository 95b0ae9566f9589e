/*
 * Exposes a NetworkConfig held in a FatRef to Rhino scripts as readable and writable properties:
 * DNS servers, HTTP and SOCKS proxies, location and interfaces. prepareNetworkConfigSubObject must
 * run before any property is used, and notifyLeftContext clears the reference so the object can be
 * prepared again. Each setter reads the current config, builds a replacement through a withX
 * method and stores it back into the same ref.
 */
package org.belrario.proxy.globals.network;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import org.belrario.proxy.globals.network.dns.DnsResolverConfig;
import org.belrario.proxy.rhino.callback.CallbackRhinoBinder;
import org.belrario.proxy.rhino.callback.CallbackSubObject;
import org.belrario.proxy.rhino.callback.GlimmerGlobalObjectBase;
import org.belrario.proxy.rhino.callback.RhinoCallback;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;

public class NetworkConfigSubObject extends CallbackSubObject {

	FatRef<NetworkConfig> ref;

	private static final CallbackRhinoBinder subBinder = new CallbackRhinoBinder(NetworkConfigSubObject.class);

	public NetworkConfigSubObject(@NotNull GlimmerGlobalObjectBase callback) {
		super(callback, subBinder);
	}

	public void prepareNetworkConfigSubObject(@NotNull Context ctx, @NotNull FatRef<NetworkConfig> ref)
			throws Exception {

		super.prepareObjectBase(ctx);

		// A second preparation without notifyLeftContext in between is reported to the script as
		// an error rather than silently replacing the reference.
		if (this.ref != null)
			throw Context.reportRuntimeError("Called inside existing scope, has already NetworkConfig ref.");

		this.ref = ref;
	}

	@Override
	public void notifyLeftContext() {
		super.notifyLeftContext();
		// Dropping the reference lets the next prepareNetworkConfigSubObject pass its check.
		ref = null;
	}

	////////////////////////////////// DNS Resolver

	@RhinoCallback
	public String jsGet_dnsServers() {
		return ref.get().dnsConfig.javascriptText;
	}

	@RhinoCallback
	public void jsSet_dnsServers(String value) throws Exception {

		// The error is logged with a stack trace and also raised as a script runtime error.
		if (ref == null) {
			ln("jsSet_dnsServers called outside context!\n" + ExceptionUtils.getStackTraceAsString());
			throw Context.reportRuntimeError("jsSet_dnsServers called outside context.");
		}

		NetworkConfig cfg = ref.get();
		// The script text is decoded into a DnsResolverConfig, and the resulting config replaces
		// the one in the ref.
		cfg = cfg.withDnsConfig(DnsResolverConfig.decode(value));
		ref.set(cfg);

		if (globals.debugFilters)
			ln("Script sets dns servers to: " + cfg.dnsConfig.description);
	}

	////////////////////////////////// HTTP PROXY

	@RhinoCallback
	public String jsGet_httpProxy() {
		NetworkConfig cfg = ref.get();
		if (cfg.httpProxy != null) {
			return cfg.httpProxy.hostnamePort;
		}
		// An unset proxy reads back as an empty string.
		return "";
	}

	@RhinoCallback
	public void jsSet_httpProxy(String value) throws Exception {

		if (value == null)
			value = "";
		value = value.trim();

		if (globals.debugFilters)
			ln("Script sets http-proxy to '" + value + "'");

		HostnamePort hp = HostnamePort.parse(value);
		// Only ports 80 through 65535 are accepted, except 443: 8080 passes, while 79 and 443
		// fail. When parse returns null, the proxy is cleared.
		if (hp != null && (hp.port < 80 || hp.port == 443 || hp.port > 65535))
			throw Context.reportRuntimeError("Invalid http proxy port number = " + hp.port);

		NetworkConfig cfg = ref.get();
		cfg = cfg.withHttpProxy(hp);
		ref.set(cfg);
	}
	
	////////////////////////////////// SOCKS PROXY
	
	@RhinoCallback
	public String jsGet_socksProxy() {
		NetworkConfig cfg = ref.get();
		if (cfg.socksProxy != null) {
			return cfg.socksProxy.hostnamePort;
		}
		return "";
	}

	@RhinoCallback
	public void jsSet_socksProxy(String value) throws Exception {

		if (value == null)
			value = "";
		value = value.trim();

		if (globals.debugFilters)
			ln("Script sets socks-proxy to '" + value + "'");

		HostnamePort hp = HostnamePort.parse(value);
		// Unlike the HTTP check, port 80 itself is rejected here, because the test is <= 80. For
		// example, 1080 passes.
		if (hp != null && (hp.port <= 80 || hp.port == 443 || hp.port > 65535))
			throw new Exception("Invalid socks proxy port number = " + hp.port);

		NetworkConfig cfg = ref.get();
		cfg = cfg.withSocksProxy(hp);
		ref.set(cfg);
	}

	////////////////////////////////// LOCATION

	@RhinoCallback
	public String jsGet_location() {
		return ref.get().locationName;
	}

	////////////////////////////////// INTERFACES JSON

	private Object interfacesObject;
	private String interfacesJSON;

	@RhinoCallback
	public Object jsGet_interfaces() {
		NetworkConfig cfg = ref.get();
		// The JSON is re-evaluated only when its text differs from the last text that parsed
		// successfully. After a failure the cached text is left unchanged, so the next call
		// retries and this call returns the previous object.
		if (!cfg.interfacesJSON.equals(interfacesJSON)) {
			// re-parse.
			try {
				// Wrapping the text as a returned expression makes an object literal evaluate as a
				// value, not as a block statement.
				String js = "(function() {\n" //
						+ "return (" + cfg.interfacesJSON.trim() + ");\n" //
						+ "})();";

				interfacesObject = ctx.evaluateString(scope, js, "interfaces", 1, null);

				interfacesJSON = cfg.interfacesJSON;

			} catch (Exception ex) {
				System.err.println("Failed evaluating network json: " + ExceptionUtils.getExMsg(ex));
				if (globals.debugVerbose) {
					ln(ExceptionUtils.getStackTraceAsString(ex));
				}
			}
		}
		return interfacesObject;
	}

}
