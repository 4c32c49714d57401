/*
 * One class plays three roles, chosen by the id fixed at construction: 0 is the top-level script,
 * 1 is a timestamp function and 2 is a load function. Every entry point goes through call, which
 * dispatches on id. The script imports java.lang.Integer and System, then assigns a LORLAREX
 * object holding flags, an OS prefix, a path, a timestamp computed once, and the load function.
 * The load function reads LORLAREX at each call. It either turns a dotted class name into a slash
 * path under LORLAREX.path and calls load, or it hands the name to loadClass.
 */
package lorlarex.includes;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.RegExpProxy;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.optimizer.OptRuntime;

public class lorlarex_2 extends NativeFunction implements Script
{

	/**
	 * Any id other than 2, including 1, gets the plain function setup. Only id 2 also builds the
	 * per-instance regular expressions.
	 */
	public lorlarex_2(Scriptable scriptable, Context cx, int i) {
		id = i;
		switch (i) {
			case 2: { initLoadFunction(cx, scriptable); break; }
			default: { initTimestampFunction(cx, scriptable); break; }
		}
	}

	/**
	 * The no-argument form is the script role. It skips scope setup because runScript receives its
	 * scope when called.
	 */
	public lorlarex_2() {
		id = 0;
	}

	public static void main(String[] mainArgs) {
		OptRuntime.main(new lorlarex_2(), mainArgs);
	}

	@Override
	public final Object exec(Context cx, Scriptable scope) {
		// The scope serves as both scope and this, and args is null, which runScript never reads.
		return call(cx, scope, scope, null);
	}

	@Override
	public final Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// Without an active top call, doTopCall sets one up and re-enters call, so the second pass
		// reaches the switch.
		if (!ScriptRuntime.hasTopCall(cx))
    		return ScriptRuntime.doTopCall(this,cx,scope,thisObj,args);
		switch (id) {
			case 1: { return timestampFunction(this, cx, scope, thisObj, args); }
			case 2: { return loadFunction(this, cx, scope, thisObj, args); }
			default: { return runScript(this, cx, scope, thisObj, args); }
		}
	}

	@Override
	public int getLanguageVersion() {
		return 0;
	}

	@Override
	public String getFunctionName() {
		switch (id) {
			case 1: { return ""; }
			case 2: { return ""; }
			default: { return ""; }
		}
	}

	@Override
	public int getParamCount() {
		switch (id) {
			case 1: { return 0; }
			case 2: { return 1; }
			default: { return 0; }
		}
	}

	@Override
	public int getParamAndVarCount() {
		// Slot counts match the locals used. The timestamp function has time and timestamp, the
		// load function has className and path, and the script has LORLAREX.
		switch (id) {
			case 1: { return 2; }
			case 2: { return 2; }
			default: { return 1; }
		}
	}

	@Override
	public String getParamOrVarName(int i) {
		switch (id) {
			case 1: { switch (i) {
				case 1: { return "timestamp"; }
				default: { return "time"; }
			}}
			case 2: { switch (i) {
				case 1: { return "path"; }
				default: { return "className"; }
			}}
			default: { return "LORLAREX"; }
		}
	}

	@Override
	public String getEncodedSource() {
		switch (id) {
			case 1: { return ""
  			.substring(223, 495); }
			case 2: { return ""
  			.substring(507, 955); }
			default: { return ""
  			.substring(0, 959); }
		}
	}

	@Override
	public boolean getParamOrVarConst(int i) {
		switch (id) {
			case 1: { switch (i) {
				case 1: { return false; }
				default: { return false; }
			}}
			case 2: { switch (i) {
				case 1: { return false; }
				default: { return false; }
			}}
			default: { return false; }
		}
	}

	private static Object runScript(lorlarex_2 script, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		ScriptRuntime.initScript(script, thisObj, cx, scope, false);
		// Importing Integer puts it in scope by name, which timestampFunction relies on when it
		// looks up Integer from its parent scope.
		OptRuntime.callName(new Object[] { ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "java"), "lang", cx), "Integer", cx) }, "importClass", cx, scope);
		// The script's return value is the result of this System import, not the LORLAREX object.
		Object importResult = OptRuntime.callName(new Object[] { ScriptRuntime.getObjectProp(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, scope, "java"), "lang", cx), "System", cx) }, "importClass", cx, scope);
		// bind finds the scope that owns LORLAREX, and setName below assigns the new object there.
		Scriptable lorlarexTarget = ScriptRuntime.bind(cx, scope, "LORLAREX");
		// Names and values pair by index. The all-zero flags make each entry a plain value
		// property.
		Object[] propertyNames = { "isCompiled", "verbose", "", "path", "timestamp", "load" };
		Object[] propertyValues = new Object[6];
		propertyValues[0] = Boolean.FALSE;
		propertyValues[1] = OptRuntime.zeroObj;
		// first three letters of the OS name, lower-cased
		propertyValues[2] = OptRuntime.callProp0(OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, scope, "System"), "getProperty", cx), ScriptRuntime.lastStoredScriptable(cx), "os.name", cx, scope), "substring", cx), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.zeroObj, osPrefixLength, cx, scope), "toLowerCase", cx, scope);
		propertyValues[3] = "";
		lorlarex_2 timestampFn = new lorlarex_2(scope, cx, 1);
		timestampFn.parentScript = script;
		// The function is called right away, so LORLAREX.timestamp holds a string fixed when the
		// script ran, not a function.
		propertyValues[4] = OptRuntime.call0(ScriptRuntime.getValueFunctionAndThis(timestampFn, cx), ScriptRuntime.lastStoredScriptable(cx), cx, scope);
		lorlarex_2 loadFn = new lorlarex_2(scope, cx, 2);
		loadFn.parentScript = script;
		// Load is stored uncalled, and it runs only when script code invokes LORLAREX.load.
		propertyValues[5] = loadFn;
		int[] propertyFlags = { 0, 0, 0, 0, 0, 0 };
		ScriptRuntime.setName(lorlarexTarget, ScriptRuntime.newObjectLiteral(propertyNames, propertyValues, propertyFlags, cx, scope), cx, scope, "LORLAREX");
		return importResult;
	}

	// Builds an upper-case base-36 stamp from the UTC year (mod 1000), month, day and hour.
	private static Object timestampFunction(lorlarex_2 script, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// Date and Integer are looked up in the parent scope, so runScript must already have
		// imported Integer.
		Scriptable parent = script.getParentScope();
		Object time = ScriptRuntime.newObject(ScriptRuntime.name(cx, parent, "Date"), cx, parent, ScriptRuntime.emptyArgs);
		// Year 2024 gives 24, which is "o" in base 36. Because 999 becomes "rr", this part is one
		// or two characters with no padding.
		Object yearPart = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parent, "Integer"), "toString", cx), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.wrapDouble(ScriptRuntime.toNumber(OptRuntime.callProp0(time, "getUTCFullYear", cx, parent)) % ScriptRuntime.toNumber(yearModulus)), radix, cx, parent);
		// getUTCMonth is zero-based, so March gives 2 and December gives 11, which is "b".
		Object monthPart = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parent, "Integer"), "toString", cx), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.callProp0(time, "getUTCMonth", cx, parent), radix, cx, parent);
		Object datePart = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parent, "Integer"), "toString", cx), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.callProp0(time, "getUTCDate", cx, parent), radix, cx, parent);
		Object hourPart = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(ScriptRuntime.name(cx, parent, "Integer"), "toString", cx), ScriptRuntime.lastStoredScriptable(cx), OptRuntime.callProp0(time, "getUTCHours", cx, parent), radix, cx, parent);
		// All four parts are strings, so add concatenates them. For year 2024, month index 2, day
		// 15 and hour 13 the result is "o2fd", upper-cased to "O2FD", which is four or five
		// characters long.
		Object timestamp = ScriptRuntime.add(ScriptRuntime.add(ScriptRuntime.add(yearPart, monthPart, cx), datePart, cx), hourPart, cx);
		return OptRuntime.callProp0(timestamp, "toUpperCase", cx, parent);
	}

	private final void initTimestampFunction(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope);
	}

	// Loads the source file mapped from the class name, or the compiled class when running compiled.
	private static Object loadFunction(lorlarex_2 script, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		Scriptable parent = script.getParentScope();
		// Padding fills missing arguments with undefined so args[0] can be read.
		if (args.length < 1) {
			args = ScriptRuntime.padArguments(args, 1);
		}
		Object className = args[0];
		Object path = Undefined.instance;
		// isCompiled is read on every call, so changing LORLAREX.isCompiled after the script runs
		// switches the mode.
		if (!ScriptRuntime.toBoolean(ScriptRuntime.getObjectPropNoWarn(ScriptRuntime.name(cx, parent, "LORLAREX"), "isCompiled", cx))) {
			path = className;
			// An indexOf result equal to 0 means the name starts with the prefix. The ckpackager
			// check comes first, then the tools check.
			if (!ScriptRuntime.shallowEq(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(path, "indexOf", cx), ScriptRuntime.lastStoredScriptable(cx), "ckpackager.", cx, parent), OptRuntime.zeroObj)) {
				if (!ScriptRuntime.shallowEq(OptRuntime.call1(ScriptRuntime.getPropFunctionAndThis(path, "indexOf", cx), ScriptRuntime.lastStoredScriptable(cx), "tools.", cx, parent), OptRuntime.zeroObj)) {
					// This covers every other name. The anchored ckreleaser pattern leaves names
					// without that prefix unchanged here.
					path = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(path, "replace", cx), ScriptRuntime.lastStoredScriptable(cx), script.regExps[2], "_source/", cx, parent);
				} else {
					// For example, "tools.json.lib" becomes "_dev/_thirdparty/json.lib".
					path = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(path, "replace", cx), ScriptRuntime.lastStoredScriptable(cx), script.regExps[1], "_dev/_thirdparty/", cx, parent);
				}
			} else {
				// For example, "ckpackager.a.b" becomes "_source/ckpackager/a.b".
				path = OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(path, "replace", cx), ScriptRuntime.lastStoredScriptable(cx), script.regExps[0], "_source/ckpackager/", cx, parent);
			}
			// The global dot pattern turns each remaining dot into a slash, so
			// "_source/ckpackager/a.b" becomes "_source/ckpackager/a/b". Adding "" forces a string
			// result.
			path = ScriptRuntime.add(OptRuntime.call2(ScriptRuntime.getPropFunctionAndThis(path, "replace", cx), ScriptRuntime.lastStoredScriptable(cx), script.regExps[3], "/", cx, parent), "");
			OptRuntime.callName(new Object[] { ScriptRuntime.add(ScriptRuntime.getObjectProp(ScriptRuntime.name(cx, parent, "LORLAREX"), "path", cx), path, cx) }, "load", cx, parent);
		} else {
			// In compiled mode the class name goes to loadClass unchanged.
			OptRuntime.callName(new Object[] { className }, "loadClass", cx, parent);
		}
		return Undefined.instance;
	}

	private final void initLoadFunction(Context cx, Scriptable scope) {
		initScriptFunction(cx, scope);
		{
			Object[] regExps = new Object[4];
			RegExpProxy proxy = ScriptRuntime.checkRegExpProxy(cx);
			// Compilation happens once for the whole class. Each instance then wraps the shared
			// compiled forms in its own scope.
			initRegExps(proxy, cx);
			// The slot order here (packager, tools, releaser, dot) is the order loadFunction
			// indexes by.
			regExps[0] = proxy.wrapRegExp(cx, scope, packagerRegExp);
			regExps[1] = proxy.wrapRegExp(cx, scope, toolsRegExp);
			regExps[2] = proxy.wrapRegExp(cx, scope, releaserRegExp);
			regExps[3] = proxy.wrapRegExp(cx, scope, dotRegExp);
			this.regExps = regExps;
		}
	}

	/**
	 * The id selects the role for call and the metadata methods. parentScript is set only on the
	 * two functions that runScript creates. regExps is filled only for id 2.
	 */
	private int id;
	private lorlarex_2 parentScript;
	private Object[] regExps;

	private static final Integer osPrefixLength = Integer.valueOf(3);
	private static final Integer yearModulus = Integer.valueOf(1000);
	private static final Integer radix = Integer.valueOf(36);

	private static boolean regExpInitDone;
	/**
	 * Being synchronized keeps two threads from compiling at once. The flag is set only after all
	 * four patterns are assigned.
	 */
	private static synchronized void initRegExps(RegExpProxy proxy, Context cx) {
		if (regExpInitDone)
			return;
		packagerRegExp = proxy.compileRegExp(cx, "^ckpackager\\.", "");
		toolsRegExp = proxy.compileRegExp(cx, "^tools\\.", "");
		releaserRegExp = proxy.compileRegExp(cx, "^ckreleaser\\.", "");
		// Only this pattern is global. The other three are anchored at the start, so each replaces
		// at most one prefix.
		dotRegExp = proxy.compileRegExp(cx, "\\.", "g");
		regExpInitDone = true;
	}

	private static Object packagerRegExp;
	private static Object toolsRegExp;
	private static Object releaserRegExp;
	private static Object dotRegExp;
}
