/*
 * Describes one callable function: its name, return type, argument types, native flag, the library
 * and function indices that an emitted call uses, and its compiled bytes. A signature key built
 * from the name and the argument types is cached in spec. The key uses JVM descriptor letters for
 * the arguments and has no return type.
 */
package common;

public class JccFunction
{
	public String name;
	public JccType type;
	public JccType[] args;
	public boolean bNative;

	// library and function indices used when calling the function
	public int iLib;
	public int iFunc;
		
	// compiled function
	public byte[] code;

	//spec cache
	public String spec = "";
	
	public JccFunction(String name, JccType type, boolean bNative)
	{
		this.name = name;
		this.type = type;
		this.bNative = bNative;
	}

	public String getSpec()
	{
		// An empty spec means it has not been built yet, so the key is computed once, and later
		// changes to args are not reflected in it.
		if (spec.length() == 0)
			spec = getSpec(name, args);
		return spec;
	}

	/**
	 * args must be non-null because its length is read. For example, foo taking an int[][] and a
	 * String gives "foo([[ILjava/lang/String;)".
	 */
	public static String getSpec(String name, JccType[] args)
	{
		String key = name + "(";
		for (int i = 0; i < args.length; i++)
		{
			JccType type = args[i];
			if (type.kind == JccConst.TT_ARRAY)
			{
				// one "[" per array level, then descend to the item type
				while (type.arrayItems != null)
				{
					key += "[";
					type = type.arrayItems;
				}
			}
			// Object types carry -1 as their simple code, so they skip this branch and use the
			// L...; form below.
			if (type.simple != -1)
			{
				if (type.simple == JccConst.TS_INT)
					key += "I";
				else if (type.simple == JccConst.TS_SHORT)
					key += "S";
				else if (type.simple == JccConst.TS_CHAR)
					key += "C";
				else if (type.simple == JccConst.TS_BYTE)
					key += "B";
				else if (type.simple == JccConst.TS_BOOL)
					key += "Z";
				else if (type.simple == JccConst.TS_FLOAT)
					key += "F";
				else if (type.simple == JccConst.TS_STRING)
					key += "Ljava/lang/String;";
				else
					key += "ERROR";
			}
			else if (type.obj != null)
			{
				key += "L" + type.obj.jcc_name + ";";
			}
		}
		key += ")";
		return key;
	}

}
