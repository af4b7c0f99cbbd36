package library;

import common.JccFunction;
import common.JccObject;
import common.JccType;
import common.JccVar;

import java.util.Hashtable;

/**
 * Base of the object types that libraries export: methods only, no script-visible fields or
 * constants. Each method's iFunc is its case in the type's callFunc.
 */
public abstract class BaseObject extends JccObject
{
	public BaseObject(String sName)
	{
		jcc_name = sName;
		nameHash = sName.hashCode();
		type = new JccType(this, 0);
		htMethods = new Hashtable();
	}

	public void addMethod(String sName, JccType retType, JccType[] args, int iFunc)
	{
		JccFunction f = new JccFunction(sName, retType, false);
		f.args = args;
		f.iFunc = iFunc;
		htMethods.put(f.getSpec(), f);
	}

	public JccFunction getFunc(String sSpec)
	{
		return (JccFunction) htMethods.get(sSpec);
	}

	public boolean CanCastTo(JccObject to)
	{
		return equals(to);
	}

	public JccVar getFieldVar(String sName)
	{
		return null;
	}

	public Object getConstField(String sName)
	{
		return null;
	}

	public void setField(int iNum, Object obj)
	{
	}

	public Object getField(int iNum)
	{
		return null;
	}
}
