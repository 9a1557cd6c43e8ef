/*
 * Tests JavaClassGenerator, which builds a Java class extending a given superclass and
 * implementing given interfaces, with methods that call the functions of a Lua table. The lua,
 * generate and shape helpers form a chain: load a chunk that returns the table, generate the class
 * from it, then construct through a mirrored String constructor. LuaSubclassHelper keeps one table
 * per generated class. setMethods swaps that table at run time, and every existing instance sees
 * the new one. Where an entry is missing, each call falls back to the Java method, or raises
 * AbstractMethodError if the method is abstract.
 */
package org.luaj.vm2.lib.jse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Comparator;

import org.junit.Test;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class JavaClassGeneratorTest {

	/**
	 * describe calls the abstract area, so a Java method reaches a Lua override; check throws on
	 * negative input so the tests can see how exceptions come back.
	 */
	public static abstract class Shape {
		public String name;
		public Shape(String name) { this.name = name; }
		public abstract double area();
		public String describe() { return name + ":" + area(); }
		public int check(int x) {
			if ( x < 0 ) throw new IllegalArgumentException( "negative" );
			return x;
		}
	}

	/** One method per LuaSubclassHelper entry point. */
	public interface Kinds {
		void v(int x);
		boolean z(boolean x);
		byte b(byte x);
		char c(char x);
		short s(short x);
		int i(int x);
		long j(long x);
		float f(float x);
		double d(double x);
		String str(String x);
	}

	/**
	 * Each method has a two-slot long or double parameter followed by an int, so the int's
	 * position after the wide value is exercised.
	 */
	public static class Scaler {
		public int scale(long f, int g) { return (int) ( f * g ); }
		public double mix(double a, int b) { return a - b; }
	}

	/**
	 * One name covers an abstract String overload and two concrete numeric ones, so a single Lua
	 * function f overrides all three.
	 */
	public static abstract class Overloads {
		public abstract String f(String s);
		public String f(int x) { return "java"; }
		public String f(long x) { return "long"; }
	}

	/**
	 * part is protected, so the tests show that protected abstract methods are overridden too.
	 */
	public static abstract class Template {
		protected abstract String part();
		public String whole() { return "<" + part() + ">"; }
	}

	/**
	 * Each call gets fresh globals; the chunk must return a table or the cast fails.
	 */
	static LuaTable lua(String src) {
		return (LuaTable) JsePlatform.standardGlobals().load( src ).call();
	}

	static Class generate(Class superclass, Class[] interfaces, String src) {
		return new JavaClassGenerator( superclass, interfaces, lua( src ) ).generate();
	}

	/**
	 * Works only because the generated class mirrors Shape's public String constructor.
	 */
	static Shape shape(Class c, String name) throws Exception {
		return (Shape) c.getConstructor( String.class ).newInstance( name );
	}

	// ----------------------------------------------------------------- job 1: generate, construct, call

	@Test
	public void generatedShapeRunsLuaMethodsAndKeepsJavaOnes() throws Exception {
		// Java describe calls Lua area, giving "sq:3.5"; the second class built below leaves this
		// instance's area at 3.5.
		Shape s = shape( generate( Shape.class, new Class[0], "return { area = function(self) return 3.5 end }" ), "sq" );
		assertEquals( 3.5, s.area(), 0 );
		assertEquals( "sq", s.name );
		assertEquals( "sq:3.5", s.describe() );

		Shape t = shape( generate( Shape.class, new Class[0], "return { area = function(self) return 2 end }" ), "t" );
		assertEquals( 2.0, t.area(), 0 );
		assertEquals( 3.5, s.area(), 0 );
	}

	@Test
	public void argumentsFollowSelfAndResultsTakeTheDeclaredType() throws Exception {
		// One x + 1 function serves every numeric kind, and the result is converted to the
		// declared return type: 'a' comes back as 'b', and 5000000000L becomes 5000000001L without
		// int truncation.
		LuaTable t = lua( "local T = {}\n"
			+ "for _, n in ipairs{ 'b', 'c', 's', 'i', 'j', 'f', 'd' } do T[n] = function(self, x) return x + 1 end end\n"
			+ "T.z = function(self, x) return not x end\n"
			+ "T.str = function(self, x) return x .. '!' end\n"
			+ "T.v = function(self, x) T.last = x; T.self = self.getClass ~= nil end\n"
			+ "return T" );
		// v stores its argument and checks that self has getClass, which shows self is the Java
		// instance; the no-argument constructor is mirrored from Object.
		Kinds k = (Kinds) new JavaClassGenerator( Object.class, new Class[] { Kinds.class }, t ).generate().newInstance();
		k.v( 41 );
		assertEquals( 41, t.get( "last" ).toint() );
		assertTrue( t.get( "self" ).toboolean() );
		assertEquals( false, k.z( true ) );
		assertEquals( 4, k.b( (byte) 3 ) );
		assertEquals( 'b', k.c( 'a' ) );
		assertEquals( 4, k.s( (short) 3 ) );
		assertEquals( 4, k.i( 3 ) );
		assertEquals( 5000000001L, k.j( 5000000000L ) );
		assertEquals( 2.5f, k.f( 1.5f ), 0 );
		assertEquals( 2.25, k.d( 1.25 ), 0 );
		assertEquals( "hi!", k.str( "hi" ) );
	}

	@Test
	public void longAndDoubleParametersTakeTwoSlots() throws Exception {
		// self:getName calls the Java method of the running thread, so t.seen becomes "ran
		// worker".
		LuaTable t = lua( "local T = {}; T.run = function(self) T.seen = 'ran ' .. self:getName() end; return T" );
		Class c = new JavaClassGenerator( Thread.class, new Class[0], t ).generate();
		Thread th = (Thread) c.getConstructor( String.class ).newInstance( "worker" );
		th.start();
		th.join();
		assertEquals( "ran worker", t.get( "seen" ).tojstring() );

		Scaler s = (Scaler) generate( Scaler.class, new Class[0],
			"return { scale = function(self, f, g) return f + g end,"
			+ " mix = function(self, a, b) return self.super:scale(a, b) + self.super:mix(a, b) end }" ).newInstance();
		// The Lua scale returns 5 + 2 = 7 instead of Java's 5 * 2.
		assertEquals( 7, s.scale( 5L, 2 ) );
		// self.super reaches the Java bodies: scale(5.0, 2) gives 10 and mix(5.0, 2) gives 3.0, so
		// the sum is 13.
		assertEquals( 10 + 3.0, s.mix( 5.0, 2 ), 0 );
	}

	// ----------------------------------------------------------------- job 2: Java from Lua

	@Test
	public void selfReachesSuperAndTheInstance() throws Exception {
		// self.super.area is nil because Shape gives area no body. describe appends '!' before
		// super:describe calls area, so #"abc!" is 4; check(2) runs Java's check.
		Shape s = shape( generate( Shape.class, new Class[0], "return {\n"
			+ " area = function(self) assert(self.super.area == nil) return #self.name end,\n"
			+ " describe = function(self) self.name = self.name .. '!' return self.super:describe() .. '/' .. self:check(2) end }" ),
			"abc" );
		assertEquals( "abc!:4.0/2", s.describe() );
		assertEquals( "abc!", s.name );
	}

	// ----------------------------------------------------------------- job 3: methods at run time

	@Test
	public void replacedMethodsFallBackToTheSuperclass() throws Exception {
		// Swapping in a table that has only area drops describe and check, so they fall back to
		// Shape's versions, and the existing s shows "s:2.0".
		Class c = generate( Shape.class, new Class[0], "return { area = function(self) return 1 end,"
			+ " describe = function(self) return 'lua' end, check = function(self, x) return 0 end }" );
		Shape s = shape( c, "s" );
		assertEquals( "lua", s.describe() );

		LuaTable t = lua( "return { area = function(self) return 2 end }" );
		LuaSubclassHelper.setMethods( c, t );
		assertSame( t, LuaSubclassHelper.getMethods( c ) );
		assertEquals( "s:2.0", s.describe() );
		assertEquals( 5, s.check( 5 ) );
		try {
			s.check( -1 );
			fail();
		} catch ( LuaError e ) {
			assertTrue( e.getCause() instanceof IllegalArgumentException );
		}

		// With an empty table the abstract area has nothing to fall back to.
		LuaSubclassHelper.setMethods( c, new LuaTable() );
		try {
			s.area();
			fail();
		} catch ( AbstractMethodError e ) {
		}
		// A class that was not generated has no table, so getMethods returns NIL.
		assertEquals( LuaValue.NIL, LuaSubclassHelper.getMethods( Shape.class ) );

		// Each call falls back to the bridge of its own overload.
		Class oc = generate( Overloads.class, new Class[0], "return { f = function(self, x) return 'lua' end }" );
		LuaSubclassHelper.setMethods( oc, new LuaTable() );
		Overloads o = (Overloads) oc.newInstance();
		assertEquals( "java", o.f( 1 ) );
		assertEquals( "long", o.f( 1L ) );
		try {
			o.f( "a" );
			fail();
		} catch ( AbstractMethodError e ) {
		}
	}

	// ----------------------------------------------------------------- job 4: what generate() refuses and accepts

	@Test
	public void generateRefusesWhatItCannotBuild() {
		// Refused in turn: a final method, an overloaded name the generator calls ambiguous,
		// superclasses with no public constructor to mirror, and an interface default method.
		refuses( Object.class, new Class[0], "getClass", "cannot override method getClass" );
		refuses( java.io.PrintStream.class, new Class[0], "print", "ambiguous method print" );
		refuses( ClassLoader.class, new Class[0], "loadClass", "has no public constructors" );
		refuses( Runnable.class, new Class[0], "run", "has no public constructors" );
		refuses( Object.class, new Class[] { Comparator.class }, "reversed", "cannot override interface default method reversed" );
	}

	static void refuses(Class superclass, Class[] interfaces, String name, String message) {
		try {
			// The function body is empty; refusal depends only on the name and the types.
			generate( superclass, interfaces, "return { " + name + " = function() end }" );
			fail( name );
		} catch ( LuaError e ) {
			assertTrue( e.getMessage(), e.getMessage().contains( message ) );
		}
	}

	@Test
	public void generateOverridesOverloadsAndEveryAbstractMethod() throws Exception {
		// The entry nosuch matches no method and does not stop generate; one f handles "a" and 1
		// alike.
		Overloads o = (Overloads) generate( Overloads.class, new Class[0],
			"return { f = function(self, x) if x == 0 then return self.super:f(7) end return 'lua ' .. x end, nosuch = 1 }" ).newInstance();
		assertEquals( "lua a", o.f( "a" ) );
		assertEquals( "lua 1", o.f( 1 ) );
		// self.super:f reaches both bridges; luaj picks among them as for any overloaded Java method.
		assertEquals( "long", o.f( 0 ) );

		Template p = (Template) generate( Template.class, new Class[0], "return { part = function(self) return 'lua' end }" ).newInstance();
		assertEquals( "<lua>", p.whole() );

		// An empty table still yields a concrete class that can be constructed, because area and
		// run are overridden anyway.
		Object r = generate( Shape.class, new Class[] { Runnable.class }, "return {}" )
			.getConstructor( String.class ).newInstance( "x" );
		assertTrue( r instanceof Runnable );
	}

	// ----------------------------------------------------------------- job 5: getBytecode

	@Test
	public void bytecodeIsTheDefinedClassFile() {
		// getBytecode stays null until generate has run.
		JavaClassGenerator g = new JavaClassGenerator( Object.class, new Class[0], new LuaTable() );
		assertNull( g.getBytecode() );
		Class c = g.generate();
		byte[] b = g.getBytecode();
		// Defining the same bytes again in a new loader, with the name read from the bytes, gives
		// a class of the same name, so the bytes are the class file.
		Class again = new ClassLoader( getClass().getClassLoader() ) {
			Class read() { return defineClass( null, b, 0, b.length ); }
		}.read();
		assertEquals( c.getName(), again.getName() );
	}
}
