package org.luaj.vm2.lib.jse;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

/**
 * Static helper invoked from the Java bytecode emitted by {@link JavaClassGenerator}.
 * Maintains the mapping from a generated Java class to the Lua function table that
 * overrides its methods, and provides a {@link #invoke} entry point used to dispatch
 * a virtual call on a generated instance into the corresponding Lua function.
 *
 * <p>Access to the registry and the bridge cache is synchronized.
 */
public class LuaSubclassHelper {

	/** Keyed by the generated subclass. */
	private static final java.util.Map methodsByClass = new java.util.HashMap();

	/**
	 * Static entry points only, never instantiated.
	 */
	private LuaSubclassHelper() {}

	/**
	 * Register the Lua method table for {@code c}.
	 *
	 * @param c       the generated subclass Class
	 * @param methods Lua table mapping method name -> Lua function
	 */
	public static void setMethods(Class c, LuaValue methods) {
		synchronized ( methodsByClass ) {
			// A later call for the same class replaces the earlier table. Entries are only added
			// or replaced.
			methodsByClass.put( c, methods );
		}
	}

	/**
	 * Return the Lua method table for the given generated class.
	 * Falls back to {@code LuaValue.NIL} if nothing has been registered.
	 */
	public static LuaValue getMethods(Class c) {
		synchronized ( methodsByClass ) {
			LuaValue x = (LuaValue) methodsByClass.get( c );
			return x != null ? x : LuaValue.NIL;
		}
	}

	/**
	 * Core dispatch: prepend a fresh {@link LuaSubclassInstance} as the
	 * first argument (so that the user's Lua method body can reach the
	 * Java members and bridge methods via {@code self.super:yyy()}),
	 * convert every {@code args[i]} into a {@link LuaValue} via
	 * {@link CoerceJavaToLua}, invoke {@code f} and return its first result.
	 */
	private static LuaValue runInvoke(Object instance, LuaValue f, Object[] args) {
		// Slot 0 is self, so two Java arguments give an array of length 3.
		LuaValue[] v = new LuaValue[ args.length + 1 ];
		// A fresh wrapper is made per call, so its cached super table lasts only for this call.
		v[0] = new LuaSubclassInstance( instance, getMethods( instance.getClass() ) );
		for ( int i=0; i<args.length; i++ )
			v[i+1] = CoerceJavaToLua.coerce( args[i] );
		Varargs result = f.invoke( v );
		// Only the first Lua result is used; extra results are dropped.
		return result.arg1();
	}

	/**
	 * Common wrapper for every invocation path. Without a Lua function for
	 * {@code name}, the superclass implementation is called via its bridge.
	 */
	private static Object invoke0(Object instance, String name, Object[] args, Class returnType) {
		// The lookup is by name only, so every overload with this name reaches the same Lua
		// function, which must tell the overloads apart by its arguments.
		LuaValue f = getMethods(instance.getClass()).get(name);
		if ( f.isnil() ) {
			Method bridge = getBridge( instance.getClass(), name, args );
			if ( bridge == null )
				throw new AbstractMethodError();
			// The bridge result skips Lua coercion. Method.invoke boxes primitive results into the
			// wrapper that the invokeXxx casts expect.
			return invokeBridge( bridge, instance, args );
		}
		return CoerceLuaToJava.coerce( runInvoke( instance, f, args ), returnType );
	}

	private static final java.util.Map bridgeCache = new java.util.HashMap();
	/**
	 * HashMap.get returns null both for "never looked up" and for a stored null. The sentinel
	 * records a lookup that found no bridge.
	 */
	private static final Object NO_BRIDGE = new Object();  // sentinel for cache-miss

	/**
	 * Return the synthesized {@code $super$<name>} bridge method on
	 * {@code c} that takes {@code args}, or {@code null} if the class does
	 * not declare one. Bridge lookups are cached per class.
	 */
	private static Method getBridge(Class c, String name, Object[] args) {
		String bridgeName = "$super$" + name;
		// Overloaded bridges share a name, so the key also holds the classes of the arguments.
		StringBuilder key = new StringBuilder( bridgeName );
		for ( int i=0; i<args.length; i++ )
			key.append( ',' ).append( args[i] == null ? null : args[i].getClass().getName() );
		// The whole lookup runs under the lock, so each class scans for a given key at most once.
		synchronized ( bridgeCache ) {
			java.util.Map bl = (java.util.Map) bridgeCache.get( c );
			if ( bl == null )
				bridgeCache.put( c, bl = new java.util.HashMap() );
			Object found = bl.get( key.toString() );
			if ( found != null )
				return found == NO_BRIDGE ? null : (Method) found;

			Method bridge = null;
			Method[] ms = c.getMethods();
			for ( int i=0; i<ms.length; i++ ) {
				// Takes the first method with this name in getMethods order that accepts the
				// arguments.
				if ( ms[i].getName().equals( bridgeName ) && accepts( ms[i].getParameterTypes(), args ) ) {
					bridge = ms[i];
					break;
				}
			}
			bl.put( key.toString(), bridge != null ? bridge : NO_BRIDGE );
			return bridge;
		}
	}

	/**
	 * The override boxed each primitive argument into its own wrapper, so a primitive parameter
	 * takes only that wrapper: an Integer never reaches the bridge of a long overload.
	 */
	private static boolean accepts(Class[] p, Object[] args) {
		if ( p.length != args.length )
			return false;
		for ( int i=0; i<p.length; i++ ) {
			if ( p[i].isPrimitive() ? args[i] == null || args[i].getClass() != MethodType.methodType( p[i] ).wrap().returnType()
			                        : args[i] != null && ! p[i].isInstance( args[i] ) )
				return false;
		}
		return true;
	}

	/**
	 * Invoke the bridge and rethrow any {@link InvocationTargetException}
	 * or {@link IllegalAccessException} as a runtime {@link LuaError}.
	 */
	private static Object invokeBridge(Method bridge, Object instance, Object[] args) {
		try {
			return bridge.invoke( instance, args );
		} catch ( InvocationTargetException e ) {
			// The wrapper is unwrapped so Lua sees the exception the superclass implementation
			// threw.
			throw new LuaError( e.getTargetException() );
		} catch ( IllegalAccessException e ) {
			throw new LuaError( e );
		}
	}

	/**
	 * Entry points — one per supported return-primitive. The generator
	 * chooses the right signature from the override method's declared
	 * return type.
	 */
	public static void invokeVoid(Object instance, String name, Object[] args) {
		invoke0( instance, name, args, void.class );
	}

	public static Object invoke(Object instance, String name, Object[] args) {
		return invoke0( instance, name, args, Object.class );
	}

	public static boolean invokeBool(Object instance, String name, Object[] args) {
		// A null or differently typed result fails here with NullPointerException or
		// ClassCastException.
		return ((Boolean) invoke0( instance, name, args, boolean.class )).booleanValue();
	}

	public static byte invokeByte(Object instance, String name, Object[] args) {
		return ((Byte) invoke0( instance, name, args, byte.class )).byteValue();
	}

	public static char invokeChar(Object instance, String name, Object[] args) {
		return ((Character) invoke0( instance, name, args, char.class )).charValue();
	}

	public static short invokeShort(Object instance, String name, Object[] args) {
		return ((Short) invoke0( instance, name, args, short.class )).shortValue();
	}

	public static int invokeInt(Object instance, String name, Object[] args) {
		return ((Integer) invoke0( instance, name, args, int.class )).intValue();
	}

	public static long invokeLong(Object instance, String name, Object[] args) {
		return ((Long) invoke0( instance, name, args, long.class )).longValue();
	}

	public static float invokeFloat(Object instance, String name, Object[] args) {
		return ((Float) invoke0( instance, name, args, float.class )).floatValue();
	}

	public static double invokeDouble(Object instance, String name, Object[] args) {
		return ((Double) invoke0( instance, name, args, double.class )).doubleValue();
	}

}
