/*
 * Exposes debug settings from the inherited globals to Rhino scripts as boolean values through
 * getters marked RhinoCallback, and defines no setters. Each getter reads its flag when it is
 * called, so scripts see the current setting; httpClient and networkConfig are read through get()
 * on their holders.
 */
package org.belrario.proxy.rhino.callback;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;

public class DebugSubObject extends CallbackSubObject
{
	/**
	 * Uses the binder shared by all instances, built once for DebugSubObject.class.
	 */
	public DebugSubObject(@NotNull CallbackObjectBase parent)
	{
		super(parent,classBinder);
	}

	/**
	 * Lets a caller supply its own binder instead of the shared one.
	 */
	public DebugSubObject(@NotNull CallbackObjectBase parent, @NotNull CallbackRhinoBinder binder)
	{
		super(parent,binder);
	}

	/**
	 * Adds no setup of its own and only passes the Context to the base preparation.
	 */
	public void prepareDebugSubObjectBase(@NotNull Context ctx) throws Exception
	{
		super.prepareObjectBase(ctx);
	}

	////////////////////////////////////////////////////////////////////////////////////
	
	@RhinoCallback
	public boolean jsGet_enabled()
	{
		return globals.debugFlag;
	}

	@RhinoCallback
	public boolean jsGet_filters()
	{
		return globals.debugFilters;
	}

	@RhinoCallback
	public boolean jsGet_httpServer()
	{
		return globals.debugHttpServer;
	}

	@RhinoCallback
	public boolean jsGet_httpClient()
	{
		return globals.debugHttpClient.get();
	}

	@RhinoCallback
	public boolean jsGet_networkConfig()
	{
		return globals.debugNetworkConfig.get();
	}

	@RhinoCallback
	public boolean jsGet_verbose()
	{
		return globals.debugVerbose;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// STATICS
	////////////////////////////////////////////////////////////////////////////////////

	private static final CallbackRhinoBinder classBinder = new CallbackRhinoBinder(DebugSubObject.class);
};
