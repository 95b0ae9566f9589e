/*
 * Forms a tree of Rhino script objects whose JavaScript-visible properties come from a
 * CallbackRhinoBinder. A top-level object is built from a scope, prototype and globals, and each
 * child copies those from its parent and registers itself in the parent's subObjects. Calls must
 * come in order: bind(), then prepareObjectBase with a Context, then notifyLeftContext when the
 * script leaves. Each of these steps recurses through the children.
 */
package org.belrario.proxy.rhino.callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class CallbackObjectBase extends ScriptableObject implements Logger
{
  public final GlimmerGlobals globals;

  public final Scriptable scope;
  @NotNull
  public final Scriptable prototype;

  @NotNull
  public CallbackRhinoBinder binder;

  protected Context ctx;

  private boolean bound;

  /**
   * Starts as the shared immutable empty list and is replaced by an ArrayList only when the first
   * child registers, so childless objects allocate no list.
   */
  private List<CallbackObjectBase> subObjects = Collections.emptyList();

  // Should we just have a general Map for these objects?
  private DebugSubObject debugSubObject;

  /**
   * Registering in the parent here means the parent's later bind, prepare and leave calls also
   * reach this child.
   */
  protected CallbackObjectBase(@NotNull CallbackObjectBase parent, @NotNull CallbackRhinoBinder binder)
  {
    this.globals = parent.globals;
    this.scope = parent.scope;
    this.prototype = parent.prototype;
    this.binder = binder;

    this.setPrototype(this.prototype);

    if (parent.subObjects.isEmpty())
      parent.subObjects = new ArrayList<>();

    parent.subObjects.add(this);
  }

  // Ctor for the top-level object.
  protected CallbackObjectBase(@NotNull Scriptable scope, @NotNull Scriptable prototype, @NotNull CallbackRhinoBinder binder, @NotNull GlimmerGlobals globals)
  {
    this.scope = scope;
    this.prototype = prototype;
    this.binder = binder;
    this.globals = globals;
  }

  /**
   * Sets bound so prepareObjectBase will accept this object, then binds the children depth first.
   */
  public void bind()
  {
    this.binder.bind(this);
    this.bound = true;

    for (CallbackObjectBase cob : this.subObjects)
      cob.bind();
  }

  /**
   * Throws unless bind() ran first; stores the context that checkInsideScope and the callbacks
   * rely on.
   */
  protected void prepareObjectBase(@NotNull Context ctx) throws Exception
  {
    if (!this.bound)
      throw new Exception("Not bound!");
    this.ctx = ctx;

    // Prepare all sub objects.
    for (CallbackObjectBase cob : this.subObjects)
      cob.prepareObjectBase(ctx);
  }

  /**
   * Children are cleared before this object, so after the call no object in the tree holds the old
   * context.
   */
  public void notifyLeftContext()
  {
    for (CallbackObjectBase cob : this.subObjects)
      cob.notifyLeftContext();
    this.ctx = null;
  }

  public void checkInsideScope()
  {
    if (this.ctx == null)
      // Throws exception, stops callback execution.
      throw Context.reportRuntimeError("Called outside scope, does not have context.");
  }

  public String getClassName()
  {
    return this.getClass().getSimpleName();
  }

  /**
   * Only names the binder found may be assigned, so a script writing an unknown property, such as
   * a misspelled one, gets a runtime error instead of a silently added field.
   */
  @Override
  public void put(String name, Scriptable start, Object value)
  {
    if (!this.binder.boundNames.contains(name))
      throw Context.reportRuntimeError("This callback object has no '" + name + "' property. Check spelling!");
    super.put(name, start, value);
  }

  public void put(int index, Scriptable start, Object value)
  {
    throw Context.reportRuntimeError("This callback object is not an array!");
  }

  /**
   * The debug object is created on the first read, then bound and prepared with the current
   * context; later reads return the same instance.
   */
  @RhinoCallback
  public DebugSubObject jsGet_debug() throws Exception
  {
    if (this.debugSubObject == null)
    {
      this.debugSubObject = new DebugSubObject(this);
      this.debugSubObject.bind();
      this.debugSubObject.prepareDebugSubObjectBase(this.ctx);
    }
    return this.debugSubObject;
  }
}
