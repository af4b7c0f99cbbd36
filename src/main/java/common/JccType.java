/*
 * Describes a value's type as a chain: an array type of level n links through arrayItems to a type
 * of level n-1, and the chain ends at a simple or object type. Every link carries the base simple
 * code and object, so the leaf can be read from any level. Equality and hashing compare the kind,
 * the simple code, the object and the whole item chain.
 */
package common;

public class JccType
{
	/**
	 * Shared instances, so callers must not modify their fields.
	 */
	public static JccType TYPE_INT = new JccType(JccConst.TS_INT, 0);
	public static JccType TYPE_BOOL = new JccType(JccConst.TS_BOOL, 0);
	public static JccType TYPE_BYTE = new JccType(JccConst.TS_BYTE, 0);
	public static JccType TYPE_CHAR = new JccType(JccConst.TS_CHAR, 0);
	public static JccType TYPE_SHORT = new JccType(JccConst.TS_SHORT, 0);
	public static JccType TYPE_VOID = new JccType(JccConst.TS_VOID, 0);
	public static JccType TYPE_STRING = new JccType(JccConst.TS_STRING, 0);
	public static JccType TYPE_FLOAT = new JccType(JccConst.TS_FLOAT, 0);
	public static JccType TYPE_INT_A = new JccType(JccConst.TS_INT, 1);
	public static JccType TYPE_BOOL_A = new JccType(JccConst.TS_BOOL, 1);
	public static JccType TYPE_BYTE_A = new JccType(JccConst.TS_BYTE, 1);
	public static JccType TYPE_CHAR_A = new JccType(JccConst.TS_CHAR, 1);
	public static JccType TYPE_SHORT_A = new JccType(JccConst.TS_SHORT, 1);
	public static JccType TYPE_VOID_A = new JccType(JccConst.TS_VOID, 1);
	public static JccType TYPE_STRING_A = new JccType(JccConst.TS_STRING, 1);
	public static JccType TYPE_FLOAT_A = new JccType(JccConst.TS_FLOAT, 1);

	
	public int kind;
	public int simple;
	public JccObject obj;
	public JccType arrayItems;

	/**
	 * The object field stays null here. For example, TS_INT at level 2 gives an array, then an
	 * array, then a simple int.
	 */
	public JccType(int simple, int iLevel)
	{
		this.simple = simple;
		if (iLevel > 0)
		{
			this.kind = JccConst.TT_ARRAY;
			arrayItems = new JccType(simple, iLevel - 1);
		}
		else
		{
			this.kind = JccConst.TT_SIMPLE;
			this.simple = simple;
			arrayItems = null;
		}
	}

	/**
	 * Wraps root in iLevel array levels. At level zero it copies root's kind, simple code and
	 * object, but not root's arrayItems.
	 */
	public JccType(JccType root, int iLevel)
	{
		simple = root.simple;
		obj = root.obj;
		if (iLevel > 0)
		{
			this.kind = JccConst.TT_ARRAY;
			arrayItems = new JccType(root, iLevel - 1);
		}
		else
		{
			this.kind = root.kind;
			this.simple = root.simple;
			arrayItems = null;
		}
	}

	/**
	 * Object types use -1 as their simple code, and at every level obj points to the same object.
	 */
	public JccType(JccObject obj, int iLevel)
	{
		simple = -1;
		this.obj = obj;
		if (iLevel > 0)
		{
			this.kind = JccConst.TT_ARRAY;
			arrayItems = new JccType(obj, iLevel - 1);
		}
		else
		{
			this.kind = JccConst.TT_OBJECT;
			this.simple = -1;
			this.obj = obj;
			arrayItems = null;
		}
	}

	public int hashCode()
	{
		// Combines the same fields that equals compares, recursing down the item chain, so types
		// that are equal also have equal hashes.
		int i = 33 + kind;
		i = 11 * i + simple;
		i = 11 * i + (obj != null ? obj.hashCode() : 0);
		i = 11 * i + (arrayItems != null ? arrayItems.hashCode() : 0);

		return i;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof JccType))
			return false;
		JccType t = (JccType) o;
		// arrayItems must be both null or both equal, and the same holds for obj.
		if ((t.kind != kind) || (t.simple != simple)
				|| !(((t.arrayItems != null) && (arrayItems != null) && t.arrayItems.equals(arrayItems)) || ((t.arrayItems == null) && (arrayItems == null)))
				|| !(((t.obj != null) && (obj != null) && t.obj.equals(obj)) || ((t.obj == null) && (obj == null))))
			return false;

		return true;
	}
}
