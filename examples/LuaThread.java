import org.luaj.vm2.LuaTable;
import org.luaj.vm2.lib.jse.JavaClassGenerator;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Lua code subclassing java.lang.Thread. Run it with the example command in README.md.
 */
public class LuaThread {

	public static void main(String[] args) throws Exception {
		LuaTable methods = (LuaTable) JsePlatform.standardGlobals().load(
			"return {\n"
			+ "  run = function(self) print('hello from ' .. self:getName()) end,\n"
			+ "  toString = function(self) return 'Lua ' .. self.super:toString() end,\n"
			+ "}" ).call();
		Class c = new JavaClassGenerator( Thread.class, new Class[0], methods ).generate();
		// The generated class mirrors Thread's public constructors, Thread(String) among them.
		Thread t = (Thread) c.getConstructor( String.class ).newInstance( "worker" );
		t.start();
		t.join();
		System.out.println( t );
	}
}
