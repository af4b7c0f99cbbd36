/*
 * Compiles small programs with JccCompiler and runs them on JccVM outside the emulator, checking
 * results as values or joined strings. Other tests check the first words of compile error
 * messages, and the text that disasm prints for a compiled program.
 */
package compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import runtime.JccVM;

public class JccCompilerTest
{
	/** Compiles and runs a program; returns what main left on the VM's stack. */
	static Object run(String src) throws Exception
	{
		// parse must come before startProgram, which runs main to the end on this thread.
		JccVM vm = new JccVM(new JccCompiler().compile(src));
		vm.parse();
		vm.startProgram("main");
		// sp below zero means main left nothing, as a void main does.
		return vm.sp >= 0 ? vm.stack[vm.sp] : null;
	}

	@Test
	public void intArithmeticBitwiseAndShifts() throws Exception
	{
		// Worked values: a / 4 is 2 (integer division), 2 ^ 3 is 1, ~2 is -3, -16 >> 2 is -4 as
		// the shift keeps the sign, and 1 - 2 * 3 is -5, showing * binds tighter.
		assertEquals("17 -3 40 2 1 -10 7 1 2 -3 16 -4 -5",
				run("String main() { int a = 10; int b = 7; int c = -a;\n"
						+ "return (a + b) + \" \" + (b - a) + \" \" + (a * 4) + \" \" + (a / 4) + \" \" + (b % 3) + \" \" + c\n"
						+ " + \" \" + (2 | 5) + \" \" + (2 ^ 3) + \" \" + (6 & 3) + \" \" + ~2 + \" \" + (2 << 3) + \" \" + (-16 >> 2)\n"
						+ " + \" \" + (1 - 2 * 3); }"));
	}

	@Test
	public void floatArithmeticAndComparisons() throws Exception
	{
		// f * i + 1 promotes to float, giving 4.0; u is never assigned, yet u > 0.0 is false and u
		// == 0 is true, so it compares as zero.
		assertEquals("4.0 0.5 -1.5 3.0 true false true true false true false true",
				run("String main() { float f = 1.5; int i = 2; float u;\n"
						+ "return (f * i + 1) + \" \" + (f - 1) + \" \" + -f + \" \" + (f / 0.5) + \" \" + (f == 1.5) + \" \" + (f != 1.5)\n"
						+ " + \" \" + (f < i) + \" \" + (i > f) + \" \" + (f <= 1.0) + \" \" + (f >= 1.5) + \" \" + (u > 0.0) + \" \" + (u == 0); }"));
	}

	@Test
	public void castsAndConcatenationOfEveryType() throws Exception
	{
		// (byte)200 gives -56 and (short)70000 gives 70000 - 65536 = 4464; c + "" + 1 + b joins
		// left to right into "a1-56"; (int)1.9 truncates to 1 and (char)(c + 2) is 'c'.
		assertEquals("a1-56 4464 true 2.5|1 2 2.0 b 97 true a true 42 1 4464.0 1 -56 c 0 false",
				run("String main() { char c = 'a'; byte b = (byte)200; short s = (short)70000; boolean t = true; float f = 2.5;\n"
						+ "return c + \"\" + 1 + b + \" \" + s + \" \" + t + \" \" + f + '|' + (int)1.9 + \" \" + (String)2 + \" \" + (float)2\n"
						+ " + \" \" + (char)98 + \" \" + (int)c + \" \" + (boolean)7 + \" \" + (String)c + \" \" + (String)t + \" \" + (int)\"42\"\n"
						+ " + \" \" + (int)t + \" \" + (float)s + \" \" + (int)(byte)1 + \" \" + (String)b + \" \" + (char)(c + 2)\n"
						+ " + \" \" + (short)(boolean)false + \" \" + (boolean)(char)0; }"));
	}

	@Test
	public void ifElseAndWhile() throws Exception
	{
		// Trace: the even i from 2 to 90 add 2070, 91 to 95 add 465, 96, 97, 98 and 100 add 1000
		// each and 99 adds itself, giving 2070 + 465 + 4000 + 99 = 6634.
		assertEquals(Integer.valueOf(6634),
				run("int main() { int i = 0; int sum = 0;\n"
						+ "while (i < 100) { i = i + 1; if (i % 2 == 0 || i > 90) { if (i > 95 && !(i == 99)) sum = sum + 1000; else sum = sum + i; } else { } }\n"
						+ "if (sum > 0) { } else sum = -1; return sum; }"));
	}

	@Test
	public void recursionAndForwardCalls() throws Exception
	{
		// main calls functions declared after it, one with a non-ASCII name, and an uncalled
		// function must still compile.
		assertEquals(Integer.valueOf(120 + 55 + 5),
				run("int main() { return fact(5) + fib(10) + f\u00fcnf(); }\nint f\u00fcnf() { return 5; }\n"
						+ "int fact(int n) { if (n <= 1) return 1; return n * fact(n - 1); }\n"
						+ "int fib(int n) { if (n < 2) return n; return fib(n - 1) + fib(n - 2); }\n"
						+ "void unused(byte b) { fact(b); return; }"));
	}

	@Test
	public void arraysAndLengths() throws Exception
	{
		// An unassigned String element gives length 0 and an unassigned boolean element prints
		// false.
		assertEquals("8 2 3 abc 3 0 false",
				run("String main() { int[][] m = new int[2][3]; m[1][2] = 7; m[0][1] = m[1][2] + 1;\n"
						+ "String[] s = new String[2]; s[1] = \"abc\"; boolean[][][] b = new boolean[1][1][1];\n"
						+ "return m[0][1] + \" \" + m.length + \" \" + m[1].length + \" \" + s[1] + \" \" + s[1].length() + \" \" + s[0].length()\n"
						+ " + \" \" + b[0][0][0]; }"));
	}

	@Test
	public void callsIntoMathlib() throws Exception
	{
		// abs takes a byte and min mixes int with short; the cast truncates sqrt(4.0) to 2.
		assertEquals("7 2.5 3 1.4142135 2",
				run("import mathlib;\nString main() { byte b = (byte)-7;\n"
						+ "return abs(b) + \" \" + max(1.5, 2.5) + \" \" + min(3, (short)4) + \" \" + sqrt(2.0) + \" \" + (int)sqrt(4.0); }"));
	}

	/**
	 * Passes only when compile throws a JccException whose message starts with expected; a program
	 * that compiles fails the test.
	 */
	static void assertError(String expected, String src)
	{
		try
		{
			new JccCompiler().compile(src);
			fail("compiled: " + src);
		}
		catch (JccException e)
		{
			// The actual message is the failure text, so a mismatch shows what the compiler said.
			assertTrue(e.getMessage(), e.getMessage().startsWith(expected));
		}
	}

	@Test
	public void compileErrorsNameLineAndReason()
	{
		// The number after "line" counts newlines in the source, so each error sits on the second
		// line.
		assertError("line 2: expected ';'", "void main()\n{ int x = 1 }");
		assertError("line 2: unexpected ')'", "void main()\n{ int x = (1 + ); }");
		assertError("line 1: unexpected character '#'", "void main() { # }");
		// A missing main is reported on the last line of the source.
		assertError("line 3: no function 'main()'", "void f()\n{\n}");
		assertError("line 2: unknown variable 'y'", "void main() {\ny = 1; }");
		assertError("line 2: unknown function 'g(I)'", "void main() {\ng(1); }");
		assertError("line 2: unknown method 'foo()' of InputStream", "import iolib; void main() { InputStream s = new InputStream();\ns.foo(); }");
		assertError("line 2: unknown method 'length' of int", "void main() { int i = 0;\ni.length(); }");
		assertError("line 2: Can't load 'nolib'", "import mathlib;\nimport nolib; void main() { }");
		assertError("line 2: unknown type 'Foo'", "void main() {\nFoo x; }");
		// The inner block redeclares the parameter x, which counts as a clash.
		assertError("line 2: 'x' is already declared", "void main() { }\nvoid f(int x) { { int x; } }");
		assertError("line 2: duplicate function 'f(I)'", "void f(int a) { }\nvoid f(int b) { } void main() { }");
		assertError("line 2: type mismatch in assignment: int to String", "void main() {\nString s = 1; }");
		assertError("line 2: type mismatch in assignment: float to int", "void main() { int i;\ni = 1.5; }");
		// An int literal needs a (byte) cast to go into a byte element.
		assertError("line 2: type mismatch in assignment: int to byte", "void main() { byte[] b = new byte[1];\nb[0] = 1; }");
		assertError("line 2: type mismatch in arguments of 'f'", "int f(int a) { return a; } void main() {\nf(\"x\"); }");
		assertError("line 2: type mismatch in operator '+': int and boolean", "void main() {\nboolean b = 1 + true; }");
		assertError("line 1: type mismatch in operator '&&': int and int", "void main() { boolean b = 1 && 2; }");
		assertError("line 1: type mismatch in operator '%': float and float", "void main() { float f = 1.5 % 2.0; }");
		assertError("line 2: type mismatch in return: String to int", "int main() {\nreturn \"x\"; }");
		assertError("line 1: type mismatch in condition: int to boolean", "void main() { while (1) { } }");
		assertError("line 1: can't cast char to float", "void main() { float f = (float)'a'; }");
		assertError("line 2: not a statement", "void main() {\n1 + 2; }");
	}

	@Test
	public void disasmPrintsImportsFunctionsLocalsAndOps() throws Exception
	{
		// The program mixes a user call, a library call, 2D float and object arrays, a method call
		// and if/else, so the listing covers most instruction kinds.
		JccVM vm = new JccVM(new JccCompiler().compile(
				"import mathlib;\nimport iolib;\nint twice(int x) { return x + x; }\nvoid main() { int n = twice(abs(-3)); float[][] m = new float[3][4];\n"
						+ "InputStream[] s = new InputStream[2]; s[0] = new InputStream(); if (m[1][2] < 1.5) s[0].close(); else n = 0; }"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// disasm prints to System.out, so output is captured and the old stream restored in
		// finally even if disasm throws.
		System.setOut(new PrintStream(out));
		try
		{
			vm.disasm();
		}
		finally
		{
			System.setOut(old);
		}
		// Dropping carriage returns makes the expected text match on any line-ending convention.
		String text = out.toString().replace("\r", "");
		assertTrue(text, text.startsWith(".imports\n  mathlib\n  iolib\n.end\n"));
		assertTrue(text, text.contains(".proc twice\n  .locals\n    x 20\n  .endlocals\nPUSHLOCAL 0\nPUSHLOCAL 0\n ADD\nRET\nRETV\n.endp"));
		// The if/else compiles to COND_IF with two labels, the then branch ending in JMP past the
		// else to label2.
		assertTrue(text, text.contains(".proc main\n  .locals\n    n 20\n    m 26\n    s -1\n  .endlocals\n ICONST -3\n CALL 0 0 1\n CALL -1 0 1\nSETLOCAL 0\n"
				+ " ICONST 3\n ICONST 4\nNEW_ARRAY 1 26 2\nSETLOCAL 1\n ICONST 2\nNEW_ARRAY 3 1 0 1\nSETLOCAL 2\nPUSHLOCAL 2\nNEW_OBJECT 1 0\n ICONST 0\nARRAY_STORE\n"
				+ "PUSHLOCAL 1\n ICONST 1\nARRAY_LOAD\n ICONST 2\nARRAY_LOAD\n FCONST 1.5\n FLT\nCOND_IF label0 label1\n"
				+ "label0:\nPUSHLOCAL 2\n ICONST 0\nARRAY_LOAD\nINVOKE 1 0\nJMP label2\nlabel1:\n ICONST 0\nSETLOCAL 0\nlabel2:\nRETV\n.endp"));
	}
}
