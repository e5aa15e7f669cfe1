/*
 * Calls a named script function on a Nashorn or Rhino object by reflection; the engine's call
 * method is looked up from the first object's class and, once found, cached for every later
 * object.
 */
package com.lanvebex.licensing.admin.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ScriptObject { 
  private ScriptObject() {}
  private static Method scriptObjectMethod;  
  
  /**
   * A class matching neither engine leaves the cache null, so the lookup is retried on the next
   * call.
   */
  private static synchronized Method obtainMethod(Object scriptObject) {
    if (scriptObjectMethod==null) {
      Class<?> c=scriptObject.getClass();
      String methodName=null;
      if (c.getName().indexOf("nashorn")!=-1) methodName="callMember";
      else
        if (c.getName().indexOf("org.mozilla.javascript")!=-1) methodName="callMethod";
      if (methodName!=null)
        for (Method item : c.getMethods()) {
          if (item.getName().equals(methodName)) {
            // The instance form takes the name and argument array; the static form also takes the
            // target object first.
            int minParams=2;
            if (Modifier.isStatic(item.getModifiers())) ++minParams;
            if (minParams==item.getParameterCount()) {
              scriptObjectMethod=item;
              break;
            }
          }
        }
    }
    return scriptObjectMethod;
  }
  
  public static void invokeScriptMethod(Object scriptObject, String functionName, Object...arguments) {
    Object res=null;
	Method method;
    if ((method=obtainMethod(scriptObject))!=null) {
      try {
        if (Modifier.isStatic(method.getModifiers())) {
          method.invoke(null, scriptObject, functionName, arguments);
        }
        else
          method.invoke(scriptObject, functionName, arguments);
      }
      catch(ReflectiveOperationException e) {
        // Failures are printed, not rethrown.
        e.printStackTrace();
      }
    }
    return;    
  }
}
