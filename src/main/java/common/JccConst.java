/*
 * Integer codes shared by the compiler: TT_ values give a JccType's kind (simple, array or
 * object), and TS_ values name its simple base type.
 */
package common;

public interface JccConst
{
	public static final int TT_SIMPLE = 1;
	public static final int TT_ARRAY = 2;
	public static final int TT_OBJECT = 3;
	
	public static final int TS_INT = 20;
	public static final int TS_BOOL = 21;
	public static final int TS_CHAR = 24;
	public static final int TS_BYTE = 23;
	public static final int TS_STRING = 22;
	public static final int TS_VOID = 19;
	public static final int TS_SHORT = 25;
	public static final int TS_FLOAT = 26;	
}
