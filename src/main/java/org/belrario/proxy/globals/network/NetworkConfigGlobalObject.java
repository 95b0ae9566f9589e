package org.belrario.proxy.globals.network;

import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.IOException;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.rhino.callback.CallbackRhinoBinder;
import org.belrario.proxy.rhino.callback.GlimmerGlobalObjectBase;
import org.belrario.proxy.rhino.callback.RhinoCallback;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Global object for the site-wide proxy script. gb.networkConfig reads the location and interfaces
 * and sets the proxies and DNS servers that the script chooses.
 */
public class NetworkConfigGlobalObject extends GlimmerGlobalObjectBase {

	@NotNull
	private final NetworkConfigSubObject networkConfig;

	private static final CallbackRhinoBinder classBinder = new CallbackRhinoBinder(NetworkConfigGlobalObject.class);

	public NetworkConfigGlobalObject(@NotNull GlimmerGlobals globals, @NotNull Scriptable scope, @NotNull Scriptable prototype)
			throws IOException
	{
		super(globals, scope, prototype, classBinder);
		// Created before bind(), so binding this object binds it too.
		this.networkConfig = new NetworkConfigSubObject(this);
	}

	/**
	 * Call before each run; the script's setters put its choice into ref.
	 */
	public void prepareNetworkConfigCallback(@NotNull GlimmerGlobals globals, @NotNull Context ctx, @NotNull FatRef<NetworkConfig> ref)
			throws Exception
	{
		prepareGlobalBase(globals, ctx);
		networkConfig.prepareNetworkConfigSubObject(ctx, ref);
	}

	@RhinoCallback
	public NetworkConfigSubObject jsGet_networkConfig() {
		return networkConfig;
	}
}
