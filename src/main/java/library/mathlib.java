package library;

import common.JccFunction;
import common.JccObject;
import common.JccType;

import java.util.Hashtable;

import runtime.JccVoid;

/**
 * Math functions only. There are no object types, so getObject and createObject always return
 * null.
 */
public class mathlib extends BaseLibrary
{
	public mathlib() { }

	public void init(boolean forCompiler)
	{
		if (forCompiler)
		{
			functionsBySpec = new Hashtable();
			// Three names are overloaded (abs, max, min). getSpec must differ between the int and
			// float versions, or the later put replaces the earlier entry.
			functions = new JccFunction[11];
			{
				JccFunction f;

				f = new JccFunction("abs", JccType.TYPE_INT, false);
				// iFunc must equal the array slot and the case number used in callFunction.
				f.iFunc = 0;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_INT;
				functions[0] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("abs", JccType.TYPE_FLOAT, false);
				f.iFunc = 1;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_FLOAT;
				functions[1] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("max", JccType.TYPE_INT, false);
				f.iFunc = 2;
				f.args = new JccType[2];
				f.args[0] = JccType.TYPE_INT;
				f.args[1] = JccType.TYPE_INT;
				functions[2] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("max", JccType.TYPE_FLOAT, false);
				f.iFunc = 3;
				f.args = new JccType[2];
				f.args[0] = JccType.TYPE_FLOAT;
				f.args[1] = JccType.TYPE_FLOAT;
				functions[3] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("min", JccType.TYPE_INT, false);
				f.iFunc = 4;
				f.args = new JccType[2];
				f.args[0] = JccType.TYPE_INT;
				f.args[1] = JccType.TYPE_INT;
				functions[4] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("min", JccType.TYPE_FLOAT, false);
				f.iFunc = 5;
				f.args = new JccType[2];
				f.args[0] = JccType.TYPE_FLOAT;
				f.args[1] = JccType.TYPE_FLOAT;
				functions[5] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("sin", JccType.TYPE_FLOAT, false);
				f.iFunc = 6;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_FLOAT;
				functions[6] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("cos", JccType.TYPE_FLOAT, false);
				f.iFunc = 7;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_FLOAT;
				functions[7] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("sqrt", JccType.TYPE_FLOAT, false);
				f.iFunc = 8;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_FLOAT;
				functions[8] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("toRadians", JccType.TYPE_FLOAT, false);
				f.iFunc = 9;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_FLOAT;
				functions[9] = f;
				functionsBySpec.put(f.getSpec(), f);

				f = new JccFunction("toDegrees", JccType.TYPE_FLOAT, false);
				f.iFunc = 10;
				f.args = new JccType[1];
				f.args[0] = JccType.TYPE_FLOAT;
				functions[10] = f;
				functionsBySpec.put(f.getSpec(), f);				
			}
		}
	}

	public String getName()
	{
		return "mathlib";
	}

	public String [] requires()
	{
		return new String [0];
	}

	public String getFuncName(int iFunc)
	{
		return new String(functions[iFunc].name);
	}

	//----------------------------------------------------------------
	public Hashtable functionsBySpec;

	public JccFunction getFunction(String spec)
	{
		return (JccFunction) functionsBySpec.get(spec);
	}

	public JccObject getObject(String name)
	{
		return null;
	}

	public Object callFunction(int iFunc, Object [] args) throws Exception
	{
		// Arguments arrive boxed. Int versions expect Integer and float versions expect Float, and
		// a box of the other kind throws ClassCastException. Results are boxed again to the
		// declared return type.
		switch (iFunc)
		{
			case 0:
				return new Integer(abs(((Integer) args[0]).intValue()));
			case 1:
				return new Float(absFloat(((Float) args[0]).floatValue()));
			case 2:
				return new Integer(max(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue()));
			case 3:
				return new Float(maxFloat(((Float) args[0]).floatValue(), ((Float) args[1]).floatValue()));
			case 4:
				return new Integer(min(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue()));
			case 5:
				return new Float(minFloat(((Float) args[0]).floatValue(), ((Float) args[1]).floatValue()));
			case 6:
				return new Float(sin(((Float) args[0]).floatValue()));
			case 7:
				return new Float(cos(((Float) args[0]).floatValue()));
			case 8:
				return new Float(sqrt(((Float) args[0]).floatValue()));
			case 9:
				return new Float(toRadians(((Float) args[0]).floatValue()));
			case 10:
				return new Float(toDegrees(((Float) args[0]).floatValue()));
		}
		return JccVoid.singleton;
	}

	public JccObject createObject(int iObject)
	{
		return null;
	}

	//----------------------------------------------------------------
	
	public JccFunction [] functions;
	
	/**
	 * <p>
	 * Returns the absolute value of the given integer value. The
	 * absolute value is the positive value. For example: if the
	 * given value is <i>-11</i>, then <b>abs</b> returns <i>11</i>.
	 * Note that, this function does not change the value of the 
	 * argument. </p>
	 * @param v That is the argument as the base value. 
	 * @return The absolute value of v as an integer value. */
	public static int abs(int v)
	{
		// Negating Integer.MIN_VALUE overflows back to itself, so abs(-2147483648) returns
		// -2147483648.
		return v < 0 ? -v : v;
	}
	
	/**
	 * <p>
	 * Returns the absolute value of the given float value. The
	 * absolute value is the positive value. For example: if the
	 * given value is <i>-11.0</i>, then <b>absFloat</b> returns
	 * <i>11.0</i>. Note that, this function does not change the
	 * value of the argument. </p>
	 * @param v A <i>float</i> argument as the base value.
	 * @return The absolute value of v as a float value. */
	public static float absFloat(float v)
	{
		// -0.0f < 0 is false, so -0.0 comes back as -0.0. NaN also comes back unchanged.
		return v < 0 ? -v : v;
	}

	/**
	 * <p>
	 * Returns the greatest value from two given arguments. If
	 * the first argument is equal to the second argument, then
	 * the second argument returned as the result. </p>
	 * @param a The first argument for comparing.
	 * @param b The second argument for comparing. 
	 * @return The value of a if a > b, otherwise b. */
	public static int max(int a, int b)
	{
		// On equal values b is returned.
		return a > b ? a : b; 
	}

	/**
	 * <p>
	 * Returns the greatest value from two given float point
	 * arguments. If the first argument is equal to the second
	 * argument, then the second argument returned as the result. </p>
	 * @param a The first argument for comparing.
	 * @param b The second argument for comparing. 
	 * @return The value of a if a > b, otherwise b. */
	public static float maxFloat(float a, float b)
	{
		// Every comparison with NaN is false, so maxFloat(NaN, 1) gives 1 while maxFloat(1, NaN)
		// gives NaN.
		return a > b ? a : b;
	}
	
	/**
	 * <p>
	 * Returns the smallest value from two given arguments. If
	 * the first argument is equal to the second argument, then
	 * the second argument is returned as the result. Note that,
	 * the values of the argument(s) are not changed in this
	 * operation. </p>
	 * @param a The first argument for comparing.
	 * @param b The second argument for comparing.
	 * @return The value of a if a < b, otherwise b. */
	public static int min(int a, int b)
	{
		return a < b ? a : b;
	}

	/**
	 * <p>
	 * Returns the smallest value from two given float point
	 * arguments. If the first argument is equal to the second
	 * argument, then the second argument returned as the result. </p>
	 * @param a The first argument for comparing.
	 * @param b The second argument for comparing. 
	 * @return The value of a if a < b, otherwise b. */
	public static float minFloat(float a, float b)
	{
		// The same NaN rule applies: minFloat(NaN, 1) gives 1 and minFloat(1, NaN) gives NaN.
		return a < b ? a : b;
	}

	/**
	 * <p>
	 * Calls the Java trigonometry <i>SIN</i> method and returns
	 * as a float point number. Arguments are radian, not degree. </p>
	 * @param n That is an argument (angle) in radians. 
	 * @return A sine value for the given angle n. */
	public static float sin(float n)
	{
		// The sine is computed in double and narrowed. The float nearest pi is 3.1415927, so sin
		// of it returns about -8.74e-8, not 0.
		return (float) Math.sin(n);
	}

	/**
	 * <p>
	 * Calls the trigonometry <i>COS</i> method from 
	 * Java class library. Returns as a float point number. 
	 * Arguments are radian, not degree. </p>
	 * @param n An argument (angle) in radians.
	 * @return A cosine value of the given angle n. */
	public static float cos(float n)
	{
		return (float) Math.cos(n);
	}

	/**
	 * <p>
	 * Calculates and returns the value of the square root of
	 * the given float value. </p>
	 * @param n An operand for calculating sqrt.
	 * @return The square root of n. */
	public static float sqrt(float n)
	{
		// Negative input returns NaN rather than throwing.
		return (float) Math.sqrt(n);
	}

	/**
	 * <p>
	 * Converts the value of an angle from degrees into radians
	 * and returns the result. </p>
	 * @param degree That is the angle in degrees to convert.
	 * @return The value in radians of the given angle. */
	public static float toRadians(float degree)
	{
		// The conversion runs in double and is narrowed, so toRadians(180) returns 3.1415927.
		return (float) Math.toRadians(degree);
	}

	/**
	 * <p>
	 * Converts the value of an angle from radians into degrees
	 * and returns the result. </p>
	 * @param radian That is the angle in radians to convert into degrees. 
	 * @return The value in degrees of the given angle. */
	public static float toDegrees(float radian)
	{
		return (float) Math.toDegrees(radian);
	}	
}
