/*
 * Base for child callback objects: it keeps the parent reference and sends ln output to the
 * parent, so the whole tree logs through its top object.
 */
package org.belrario.proxy.rhino.callback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CallbackSubObject extends CallbackObjectBase
{
  @NotNull
  protected final CallbackObjectBase parent;

  protected CallbackSubObject(@NotNull CallbackObjectBase parent, @NotNull CallbackRhinoBinder binder)
  {
    super(parent, binder);
    this.parent = parent;
  }

  @Override
  public void ln(@Nullable String s)
  {
    this.parent.ln(s);
  }
}
