package library;

import common.JccFunction;
import common.JccObject;

/**
 * Base of every library that a script imports: the compiler finds its functions and object
 * types by name and spec, and the VM calls them by index.
 */
public abstract class BaseLibrary
{
	public abstract JccObject getObject(String name);

	public abstract JccObject createObject(int iObject);

	public abstract String getName();

	public abstract String [] requires();

	public abstract String getFuncName(int iFunc);

	public abstract void init(boolean forCompiler);

	public abstract JccFunction getFunction(String spec);

	public abstract Object callFunction(int iFunc, Object [] args) throws Exception;
}
