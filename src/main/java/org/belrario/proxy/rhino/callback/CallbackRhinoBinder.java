/*
 * Scans a ScriptableObject subclass's public methods once. Each jsFunction_ method becomes a
 * JavaScript function, and each jsGet_ method, with an optional matching jsSet_, becomes a
 * property. The scan builds an immutable list of binders and the set of bound names, which
 * CallbackObjectBase.put uses to reject unknown names. bind then defines those properties on any
 * instance, so one binder built per class can serve many objects.
 */
package org.belrario.proxy.rhino.callback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ScriptableObject;

public class CallbackRhinoBinder
{
  @NotNull
  public final Class<? extends ScriptableObject> cls;

  /**
   * Names are stored without their prefix, e.g. "debug" for jsGet_debug; functions and properties
   * share this one namespace.
   */
  @NotNull
  public final Set<String> boundNames;

  @NotNull
  private final List<Binder> binderList;

  @NotNull
  private final Method[] methods;

  private static final String functionPrefix = "jsFunction_";
  private static final String getterPrefix = "jsGet_";
  private static final String setterPrefix = "jsSet_";

  public CallbackRhinoBinder(@NotNull Class<? extends ScriptableObject> cls)
  {
    this.cls = cls;
    // Takes public methods only, inherited ones included, so prefixed methods of superclasses are
    // bound as well.
    this.methods = cls.getMethods();

    List<Binder> list = new ArrayList<>();
    Set<String> seenNames = new HashSet<>();
    // The first method to claim a name wins: a later jsFunction_x after jsGet_x, or a second
    // overload of jsFunction_x, is reported and not bound. Methods starting with jsSet_ are never
    // bound on their own; they are only found as partners of a getter.
    for (Method m : this.methods)
    {
      String methodName = m.getName();

      if (methodName.startsWith(functionPrefix))
      {
        // Function binder
        String name = methodName.substring(functionPrefix.length());
        if (checkSeenMethod(seenNames, name))
        {
          Binder binder = new FunctionBinder(name, m);
          list.add(binder);
        }
      }
      else if (methodName.startsWith(getterPrefix))
      {
        // Getter/setter
        String name = methodName.substring(getterPrefix.length());
        if (checkSeenMethod(seenNames, name))
        {
          // For the getter jsGet_title the lookup is "jsSet_title"; the first method with that
          // exact name is taken, whatever its parameters.
          Method setter = findOptMethod(setterPrefix + name);
          Binder binder = new GetterSetterBinder(name, m, setter);
          list.add(binder);
        }
      }
    }

    this.boundNames = Collections.unmodifiableSet(seenNames);
    this.binderList = Collections.unmodifiableList(list);
  }

  public void bind(@NotNull ScriptableObject callback)
  {
    for (Binder b : this.binderList)
      b.bind(callback);
  }

  @Nullable
  private Method findOptMethod(@NotNull String methodName)
  {
    for (Method m : this.methods)
    {
      if (m.getName().equals(methodName))
        return m;
    }
    return null;
  }

  /**
   * Returns true and records the name the first time it is seen; on a repeat it prints the class
   * and name to stderr and returns false.
   */
  private boolean checkSeenMethod(@NotNull Set<String> seen, @NotNull String methodName)
  {
    if (seen.contains(methodName))
    {
      String msg = "Duplicate Javascript -> Java method: " + this.cls.getName() + "." + methodName;
      System.err.println(msg);
      return false;
    }

    seen.add(methodName);
    return true;
  }

  interface Binder
  {
    void bind(@NotNull ScriptableObject callback);
  }

  static class GetterSetterBinder implements Binder
  {
    @NotNull
    String name;
    @NotNull
    Method getter;
    // Java method name is <setterPrefix><name>
    @Nullable Method setter;

    GetterSetterBinder(@NotNull String name, @NotNull Method getter, @Nullable Method setter)
    {
      this.name = name;
      this.getter = getter;
      this.setter = setter;
    }

    public void bind(@NotNull ScriptableObject callback)
    {
      // Properties are permanent and hidden from enumeration, and without a setter they are also
      // read-only. The null delegate makes Rhino call the getter and setter on the callback object
      // itself.
      int attr = ScriptableObject.PERMANENT | ScriptableObject.DONTENUM;
      if (setter == null)
        attr |= ScriptableObject.READONLY;
      callback.defineProperty(this.name, null, this.getter, this.setter, attr);
    }
  }

  static class FunctionBinder implements Binder
  {
    @NotNull
    String name;
    @NotNull
    Method method;

    FunctionBinder(@NotNull String name, @NotNull Method method)
    {
      this.name = name;
      this.method = method;
    }

    public void bind(@NotNull ScriptableObject callback)
    {
      // The function gets the callback as its scope; sealing it stops scripts from adding or
      // changing properties on the function object.
      FunctionObject f = new FunctionObject(this.name, this.method, callback);
      int attrs = ScriptableObject.PERMANENT | ScriptableObject.DONTENUM;
      ScriptableObject.defineProperty(callback, this.name, f, attrs);
      f.sealObject();
    }
  }

}
