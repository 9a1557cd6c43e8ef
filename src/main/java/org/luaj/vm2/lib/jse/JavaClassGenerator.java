package org.luaj.vm2.lib.jse;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.bcel.Const;
import org.apache.bcel.Constants;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * Java-subclass generator. Emits, via BCEL, a concrete subclass of a
 * (possibly abstract) Java {@link #superclass} that forwards every overridable
 * method to a Lua function held in a shared {@code methods} table.
 *
 * <p>Argument marshalling is delegated to the
 * {@code LuaSubclassHelper.invokeXxx} static methods, so the generated code
 * only boxes primitive arguments into an {@code Object[]} and emits
 * {@code return} with the correct bytecode-level return type.
 *
 * <p>Where a concrete superclass implementation exists, a public bridge
 * {@code $super$<name>(...)} is emitted that calls it with
 * {@code invokespecial}. See {@link #addBridge} for details.
 */
public class JavaClassGenerator {

	/**
	 * Shared by all generators, so concurrently built classes still get distinct names.
	 */
	private static final AtomicLong counter = new AtomicLong();

	private static final ObjectType   TYPE_OBJECT       = new ObjectType( "java.lang.Object" );
	private static final ObjectType   TYPE_STRING       = new ObjectType( "java.lang.String" );
	private static final ObjectType   TYPE_LUAVALUE     = new ObjectType( LuaValue.class.getName() );
	private static final ArrayType    TYPE_OBJECT_ARRAY = new ArrayType( TYPE_OBJECT, 1 );
	private static final Type[]       ARG_TYPES_OBJECT_STRING        = { TYPE_OBJECT, TYPE_STRING };
	private static final Type[]       ARG_TYPES_OBJECT_STRING_OBJECTARRAY = { TYPE_OBJECT, TYPE_STRING, TYPE_OBJECT_ARRAY };

	private static final String STR_LUAVALUE      = LuaValue.class.getName();
	private static final String STR_HELPER        = LuaSubclassHelper.class.getName();

	private final Class                superclass;
	private final Class[]              interfaces;
	private final LuaTable             methods;
	private final String               classname;
	private final ClassGen             cg;
	private final ConstantPoolGen      cp;
	private final InstructionFactory   factory;
	private final DefineClassLoader    loader;
	private byte[]                     bytecode;

	// key: "name(paramClassName,paramClassName,...)"  value: Method selected to override this signature
	private final Map                  overrides = new HashMap();

	public JavaClassGenerator(Class superclass, Class[] interfaces, LuaTable methods) {
		this.superclass = superclass;
		this.interfaces = interfaces;
		this.methods    = methods;
		// For example, the third generator created in a JVM names its class
		// org.luaj.vm2.lib.jse.LuaSubclassHelper$3, in the same package as the helper.
		this.classname  = LuaSubclassHelper.class.getName() + "$" + counter.incrementAndGet();
		String[] ifaces = new String[interfaces.length];
		// interfaces must not be null; pass an empty array when there are none.
		for ( int i=0; i<interfaces.length; i++ ) ifaces[i] = interfaces[i].getName();
		// ACC_PUBLIC (0x0001) | ACC_SUPER (0x0020)
		this.cg = new ClassGen( classname,
		                        superclass.getName(),
		                        classname,  // file name unused in-memory
		                        Constants.ACC_PUBLIC | Constants.ACC_SUPER,
		                        ifaces );
		// Class file version 50.0.
		this.cg.setMajor( Const.MAJOR_1_6 );
		this.cg.setMinor( Const.MINOR_1_6 );
		this.cp = cg.getConstantPool();
		this.factory = new InstructionFactory( cg );
		// Each generator gets its own loader. The parent must be able to resolve both
		// LuaSubclassHelper and the superclass, because the generated code links against both.
		this.loader = new DefineClassLoader( LuaSubclassHelper.class.getClassLoader() );
	}

	public Class generate() {
		// This must run first: it fills overrides, and it can reject the class before any bytecode
		// is built.
		computeOverrides();
		Constructor[] constructors = superclass.getConstructors();
		// An interface passed as superclass also fails here, because it has no constructors.
		if ( constructors.length == 0 )
			throw new LuaError( "class "+superclass.getName()+" has no public constructors" );
		for ( int i=0; i<constructors.length; i++ )
			addConstructor( constructors[i] );
		for ( Iterator it = overrides.values().iterator(); it.hasNext(); ) {
			Method m = (Method) it.next();
			// A bridge is emitted only when a concrete super implementation exists.
			String superTarget = superTargetOf( m );
			emitOverride( m );
			if ( superTarget != null )
				addBridge( m, superTarget );
		}
		// The bytes are stored before defining, so getBytecode() still returns them when define()
		// fails and the bytes can be inspected.
		this.bytecode = cg.getJavaClass().getBytes();
		try {
			// Verification and linkage errors are wrapped into LuaError.
			Class c = loader.define( classname, bytecode );
			// Every override looks its Lua function up in the table registered for its class.
			LuaSubclassHelper.setMethods( c, methods );
			return c;
		} catch ( Throwable t ) {
			throw new LuaError( "bad class gen: " + classname + ": " + t );
		}
	}

	public byte[] getBytecode() {
		// This is null until generate() has emitted the class.
		return bytecode;
	}

	// ----------------------------------------------------------------- selection

	private void computeOverrides() {
		// Maps each method name to a list of Methods with distinct parameter lists.
		Map all = new HashMap();
		// Superclass methods are added before interface methods. A concrete superclass method
		// therefore hides an abstract interface method with the same parameters, and that method
		// is not forced into an override.
		addMethods( all, superclass.getMethods() );
		for ( int i=0; i<interfaces.length; i++ )
			addMethods( all, interfaces[i].getMethods() );

		// Lua keys that name no public Java method are skipped silently. Non-string keys are
		// matched by their string form.
		LuaValue[] keys = methods.keys();
		for ( int i=0; i<keys.length; i++ ) {
			String name = keys[i].tojstring();
			List list = (List) all.get( name );
			if ( list == null ) continue;
			List overridable = new ArrayList();
			for ( Iterator it = list.iterator(); it.hasNext(); ) {
				Method m = (Method) it.next();
				if ( Modifier.isStatic( m.getModifiers() ) ) continue;
				if ( Modifier.isFinal( m.getModifiers() ) ) continue;
				overridable.add( m );
			}
			// Every method with this name is static or final, so none can be overridden.
			if ( overridable.isEmpty() )
				throw new LuaError( "cannot override method "+name+" in "+superclass.getName() );
			// A single candidate is taken whether it is abstract or concrete.
			if ( overridable.size() == 1 ) {
				addOverride( (Method) overridable.get(0) );
			} else {
				boolean anyAbstract = false;
				for ( Iterator it = overridable.iterator(); it.hasNext(); )
					if ( Modifier.isAbstract( ((Method)it.next()).getModifiers() ) )
						anyAbstract = true;
				// Several concrete overloads give no way to choose one. When at least one overload
				// is abstract, all of them are overridden and route to the same Lua function by
				// name.
				if ( ! anyAbstract )
					throw new LuaError( "ambiguous method "+name+" in "+superclass.getName() );
				// For example, concrete foo(int) and abstract foo(String) are both overridden.
				for ( Iterator it = overridable.iterator(); it.hasNext(); )
					addOverride( (Method) it.next() );
			}
		}

		// Every abstract method is overridden so that the generated class
		// is instantiable.
		for ( Iterator it = all.values().iterator(); it.hasNext(); ) {
			// overrides is keyed by signature, so adding a method again here only replaces the
			// same entry.
			List list = (List) it.next();
			for ( Iterator it2 = list.iterator(); it2.hasNext(); ) {
				Method m = (Method) it2.next();
				if ( Modifier.isAbstract( m.getModifiers() ) )
					addOverride( m );
			}
		}
		// getMethods leaves out protected methods. Walking up from the superclass, the first
		// declaration of each signature tells whether a protected one is still abstract.
		Map declared = new HashMap();
		for ( Class k = superclass; k != null; k = k.getSuperclass() )
			addMethods( declared, k.getDeclaredMethods() );
		for ( Iterator it = declared.values().iterator(); it.hasNext(); ) {
			for ( Iterator it2 = ((List) it.next()).iterator(); it2.hasNext(); ) {
				Method m = (Method) it2.next();
				if ( Modifier.isProtected( m.getModifiers() ) && Modifier.isAbstract( m.getModifiers() ) )
					addOverride( m );
			}
		}
	}

	/**
	 * Keeps the first Method seen for each parameter list. Return type and declaring class are not
	 * part of the key.
	 */
	private void addMethods(Map all, Method[] methods) {
		for ( int i=0; i<methods.length; i++ ) {
			Method m = methods[i];
			String name = m.getName();
			List list = (List) all.get( name );
			if ( list == null )
				all.put( name, list = new ArrayList() );
			String sig = signature( m );
			boolean present = false;
			for ( Iterator it=list.iterator(); it.hasNext(); )
				if ( signature((Method) it.next()).equals(sig) )
					present = true;
			if ( ! present )
				list.add( m );
		}
	}

	private void addOverride(Method m) {
		overrides.put( signature(m), m );
	}

	/**
	 * For example, foo(int, String[]) gives "foo(int,[Ljava.lang.String;,)". The trailing comma is
	 * harmless because every key is built the same way.
	 */
	private String signature(Method m) {
		StringBuilder sb = new StringBuilder( m.getName() ).append( '(' );
		Class[] p = m.getParameterTypes();
		for ( int i=0; i<p.length; i++ )
			sb.append( p[i].getName() ).append( ',' );
		return sb.append( ')' ).toString();
	}

	private Method findSuperImpl(Method m) {
		try {
			// Searches only the superclass's public methods, including inherited ones, and not the
			// extra interfaces.
			return superclass.getMethod( m.getName(), m.getParameterTypes() );
		} catch ( NoSuchMethodException e ) {
			return null;
		}
	}

	/**
	 * Decides whether a bridge is emitted for this override. Returns the
	 * binary (dot-separated) name of the class declaring the concrete
	 * superclass implementation that the bridge calls, or {@code null} if
	 * no bridge is to be emitted (super-method is abstract or missing).
	 *
	 * <p>A non-abstract interface method without a superclass implementation
	 * (a default method) cannot be reached by a super-call in the emitted
	 * classfile format, so generation fails here.
	 */
	private String superTargetOf(Method m) {
		Method s = findSuperImpl( m );
		if ( s != null && ! Modifier.isAbstract( s.getModifiers() ) )
			return s.getDeclaringClass().getName();
		// Only a method that comes from the extra interfaces and has a body reaches this throw.
		if ( s == null && ! Modifier.isAbstract( m.getModifiers() )
		             && m.getDeclaringClass().isInterface() )
			throw new LuaError( "cannot override interface default method "
			                    + m.getName()
			                    + " (super-call not supported by the classfile"
			                    + " format this generator emits)" );
		return null;
	}

	// ----------------------------------------------------------------- emission

	private void addConstructor(Constructor c) {
		Type[] argTypes = argTypesOf( c.getParameterTypes() );
		InstructionList il = new InstructionList();
		il.append( InstructionConstants.ALOAD_0 );
		// Push each Java arg with the load instruction matching its type. A long or double takes
		// two local slots.
		for ( int i=0, slot=1; i<argTypes.length; slot += argTypes[i++].getSize() )
			appendLoad( il, slot, c.getParameterTypes()[i] );
		// Each public superclass constructor is mirrored as a public constructor with identical
		// parameters.
		il.append( factory.createInvoke( superclass.getName(), "<init>",
		                                 Type.VOID, argTypes,
		                                 Constants.INVOKESPECIAL ) );
		il.append( InstructionConstants.RETURN );
		MethodGen mg = new MethodGen( Constants.ACC_PUBLIC, Type.VOID, argTypes,
		                              argNames( argTypes.length ),
		                              Constants.CONSTRUCTOR_NAME, classname, il, cp );
		// BCEL computes the stack depth from the instruction list.
		mg.setMaxStack();
		// `this` in slot 0, then the arguments, two slots for each long or double.
		mg.setMaxLocals();
		cg.addMethod( mg.getMethod() );
		// The list is released only after getMethod() has serialized it into the class.
		il.dispose();
	}

	/**
	 * Emit a public instance override that passes {@code this}, the method
	 * name and the boxed arguments to the {@link LuaSubclassHelper} entry
	 * point matching the method's return type.
	 */
	private void emitOverride(Method m) {
		Class ret = m.getReturnType();
		Type[] argTypes = argTypesOf( m.getParameterTypes() );

		InstructionList il = new InstructionList();
		// push this, the method name and the Object[] of arguments
		il.append( InstructionConstants.ALOAD_0 );
		// The helper uses this name to find the Lua function.
		il.append( new PUSH( cp, m.getName() ) );
		emitObjectArray( il, m.getParameterTypes() );
		// Delegate to the helper entry point for this return type.
		String helper = helperMethodName( ret );
		// This descriptor must match the helper exactly. For example, an int method calls
		// invokeInt and gets an int back. Reference and array returns call invoke, which returns
		// Object.
		Type helperRet = ( ret == void.class )  ? Type.VOID
		               : ( ret.isPrimitive() )  ? toType( ret )
		               : TYPE_OBJECT;
		il.append( factory.createInvoke( STR_HELPER, helper, helperRet,
		                                 ARG_TYPES_OBJECT_STRING_OBJECTARRAY,
		                                 Constants.INVOKESTATIC ) );
		if ( ret != void.class && ! ret.isPrimitive() )
			il.append( factory.createCheckCast( (ReferenceType) toType( ret ) ) );
		emitReturn( il, ret );

		// Overrides come from public or protected methods, so making the override public never
		// narrows access.
		MethodGen mg = new MethodGen( Constants.ACC_PUBLIC, toType( ret ), argTypes,
		                              argNames( argTypes.length ),
		                              m.getName(), classname, il, cp );
		mg.setMaxStack();
		// `this` at index 0 (a non-static method), then the argument slots.
		mg.setMaxLocals();
		cg.addMethod( mg.getMethod() );
		il.dispose();
	}

	private void emitObjectArray(InstructionList il, Class[] params) {
		// A method without parameters gets an empty array, never null.
		il.append( new PUSH( cp, params.length ) );
		il.append( factory.createNewArray( TYPE_OBJECT, (short) 1 ) );
		for ( int i=0, slot=1; i<params.length; slot += toType( params[i++] ).getSize() ) {
			// AASTORE consumes an array reference, so DUP keeps a copy on the stack for the next
			// element and for the helper call.
			il.append( InstructionConstants.DUP );
			il.append( new PUSH( cp, i ) );
			appendLoad( il, slot, params[i] );
			// For example, (int x, String s) becomes new Object[]{ Integer.valueOf(x), s }.
			ObjectType box = boxType( params[i] );
			if ( box != null )
				il.append( factory.createInvoke( box.getClassName(), "valueOf",
				                                 box, new Type[]{ toType(params[i]) },
				                                 Constants.INVOKESTATIC ) );
			il.append( InstructionConstants.AASTORE );
		}
	}

	private void appendLoad(InstructionList il, int slot, Class type) {
		if ( type == long.class )   il.append( new LLOAD(slot) );
		else if ( type == float.class )  il.append( new FLOAD(slot) );
		else if ( type == double.class ) il.append( new DLOAD(slot) );
		else if ( type.isPrimitive() )   il.append( new ILOAD(slot) );
		else                             il.append( new ALOAD(slot) );
	}

	private void emitReturn(InstructionList il, Class ret) {
		if ( ret == void.class )         il.append( InstructionConstants.RETURN );
		else if ( ret == boolean.class || ret == byte.class || ret == char.class
		       || ret == short.class  || ret == int.class )
			                              il.append( InstructionConstants.IRETURN );
		else if ( ret == long.class )    il.append( InstructionConstants.LRETURN );
		else if ( ret == float.class )   il.append( InstructionConstants.FRETURN );
		else if ( ret == double.class )  il.append( InstructionConstants.DRETURN );
		else                             il.append( InstructionConstants.ARETURN );
	}

	/**
	 * Emit a public {@code $super$<name>} method that calls the superclass
	 * implementation via {@code invokespecial} on {@code superTarget}, the
	 * binary name of the class declaring that implementation.
	 */
	private void addBridge(Method m, String superTarget) {
		Class ret = m.getReturnType();
		Type[] argTypes = argTypesOf( m.getParameterTypes() );

		InstructionList il = new InstructionList();
		il.append( InstructionConstants.ALOAD_0 );
		for ( int i=0, slot=1; i<argTypes.length; slot += argTypes[i++].getSize() )
			appendLoad( il, slot, m.getParameterTypes()[i] );
		// invokespecial is non-virtual, so it runs superTarget's body. A virtual call would
		// dispatch back into this class's override, which routes to Lua.
		il.append( factory.createInvoke( superTarget,
		                                 m.getName(),
		                                 toType( ret ), argTypes,
		                                 Constants.INVOKESPECIAL ) );
		emitReturn( il, ret );

		MethodGen mg = new MethodGen( Constants.ACC_PUBLIC, toType(ret), argTypes,
		                              argNames(argTypes.length),
		                              "$super$" + m.getName(),
		                              classname, il, cp );
		// Slot 0 holds `this`; the parameters follow it, two slots for each long or double.
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod( mg.getMethod() );
		il.dispose();
	}

	private static String helperMethodName(Class ret) {
		if ( ret == void.class )    return "invokeVoid";
		if ( ret == boolean.class ) return "invokeBool";
		if ( ret == byte.class )    return "invokeByte";
		if ( ret == char.class )    return "invokeChar";
		if ( ret == short.class )   return "invokeShort";
		if ( ret == int.class )     return "invokeInt";
		if ( ret == long.class )    return "invokeLong";
		if ( ret == float.class )   return "invokeFloat";
		if ( ret == double.class )  return "invokeDouble";
		return "invoke";
	}

	private static Type[] argTypesOf(Class[] params) {
		Type[] types = new Type[ params.length ];
		for ( int i=0; i<params.length; i++ )
			types[i] = toType( params[i] );
		return types;
	}

	private static String[] argNames(int n) {
		String[] names = new String[ n ];
		for ( int i=0; i<n; i++ ) names[i] = "arg" + i;
		return names;
	}

	private static Type toType(Class c) {
		if ( c == boolean.class )   return Type.BOOLEAN;
		if ( c == byte.class )      return Type.BYTE;
		if ( c == char.class )      return Type.CHAR;
		if ( c == short.class )     return Type.SHORT;
		if ( c == int.class )       return Type.INT;
		if ( c == long.class )      return Type.LONG;
		if ( c == float.class )     return Type.FLOAT;
		if ( c == double.class )    return Type.DOUBLE;
		if ( c == void.class )      return Type.VOID;
		// Multi-dimensional arrays recurse, so int[][] becomes an array of int[].
		if ( c.isArray() )          return new ArrayType( toType( c.getComponentType() ), 1 );
		return new ObjectType( c.getName() );
	}

	private static ObjectType boxType(Class c) {
		if ( c == boolean.class )   return new ObjectType( "java.lang.Boolean" );
		if ( c == byte.class )      return new ObjectType( "java.lang.Byte" );
		if ( c == char.class )      return new ObjectType( "java.lang.Character" );
		if ( c == short.class )     return new ObjectType( "java.lang.Short" );
		if ( c == int.class )       return new ObjectType( "java.lang.Integer" );
		if ( c == long.class )      return new ObjectType( "java.lang.Long" );
		if ( c == float.class )     return new ObjectType( "java.lang.Float" );
		if ( c == double.class )    return new ObjectType( "java.lang.Double" );
		// A reference type goes into the array unboxed.
		return null;
	}

	// ----------------------------------------------------------------- DEFINE

	/**
	 * ClassLoader that defines a class from an already-emitted bytecode
	 * array.
	 */
	private static final class DefineClassLoader extends ClassLoader {
		/**
		 * Exists only to expose the protected defineClass.
		 */
		DefineClassLoader(ClassLoader parent) {
			super( parent );
		}
		Class define(String name, byte[] bytes) {
			return defineClass( name, bytes, 0, bytes.length );
		}
	}
}
