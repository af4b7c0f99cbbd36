/*
 * Compiles script source into an executable byte image in two passes over one token list. tokenize
 * turns the text into a Vector of kind/text/line triples that the parse methods read through pos.
 * The first pass takes the imports, registers every function signature with the symbol locator and
 * skips each body, so a call may come before the function it calls. The second pass goes back to
 * each body and compiles its statements and expressions by recursive descent into the shared code
 * builder cb. Each expression method returns the static type of the value it leaves, so callers
 * can check, widen or convert it, and mark and reset let a parse rewind tokens and drop code it
 * has already emitted.
 */
package compiler;

import common.JccConst;
import common.JccFunction;
import common.JccObject;
import common.JccType;
import common.JccVar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import runtime.JccRuntimeConst;

/**
 * Front end: reads a script, drives JccSymbolLocator and JccCodeBuilder, and writes the
 * executable with JccExeBuilder. Each value an expression leaves on the stack is described by the
 * JccType that its parse method returns.
 */
public class JccCompiler implements JccRuntimeConst, JccConst
{
	public static final int T_IDENT = 1;
	public static final int T_INT = 2;
	public static final int T_FLOAT = 3;
	public static final int T_CHAR = 4;
	public static final int T_STR = 5;
	public static final int T_OP = 6;
	/**
	 * T_EOF is always the last token, and kindAt and textAt clamp their index to it, so a
	 * lookahead past the end reads end of file.
	 */
	public static final int T_EOF = 7;

	// casts: from, to, op
	public static final int[][] CASTS = {
		{ TS_INT, TS_BOOL, OP_INT_TO_BOOL }, { TS_INT, TS_BYTE, OP_INT_TO_BYTE }, { TS_INT, TS_CHAR, OP_INT_TO_CHAR },
		{ TS_INT, TS_SHORT, OP_INT_TO_SHORT }, { TS_INT, TS_STRING, OP_INT_TO_STRING }, { TS_INT, TS_FLOAT, OP_INT_TO_FLOAT },
		{ TS_BOOL, TS_INT, OP_BOOL_TO_INT }, { TS_BOOL, TS_BYTE, OP_BOOL_TO_BYTE }, { TS_BOOL, TS_CHAR, OP_BOOL_TO_CHAR },
		{ TS_BOOL, TS_SHORT, OP_BOOL_TO_SHORT }, { TS_BOOL, TS_STRING, OP_BOOL_TO_STRING },
		{ TS_CHAR, TS_INT, OP_CHAR_TO_INT }, { TS_CHAR, TS_BYTE, OP_CHAR_TO_BYTE }, { TS_CHAR, TS_SHORT, OP_CHAR_TO_SHORT },
		{ TS_CHAR, TS_BOOL, OP_CHAR_TO_BOOL }, { TS_CHAR, TS_STRING, OP_CHAR_TO_STRING },
		{ TS_BYTE, TS_INT, OP_BYTE_TO_INT }, { TS_BYTE, TS_CHAR, OP_BYTE_TO_CHAR }, { TS_BYTE, TS_SHORT, OP_BYTE_TO_SHORT },
		{ TS_BYTE, TS_BOOL, OP_BYTE_TO_BOOL }, { TS_BYTE, TS_STRING, OP_BYTE_TO_STRING },
		{ TS_SHORT, TS_INT, OP_SHORT_TO_INT }, { TS_SHORT, TS_CHAR, OP_SHORT_TO_CHAR }, { TS_SHORT, TS_BOOL, OP_SHORT_TO_BOOL },
		{ TS_SHORT, TS_BYTE, OP_SHORT_TO_BYTE }, { TS_SHORT, TS_STRING, OP_SHORT_TO_STRING }, { TS_SHORT, TS_FLOAT, OP_SHORT_TO_FLOAT },
		{ TS_FLOAT, TS_INT, OP_FLOAT_TO_INT }, { TS_FLOAT, TS_STRING, OP_FLOAT_TO_STRING },
		{ TS_STRING, TS_INT, OP_STRING_TO_INT } };

	/**
	 * SIMPLE_NAMES and SIMPLE_CODES are parallel. simpleCode maps a name to the code at the same
	 * index and typeName maps a code back to its name, so both arrays must keep the same order.
	 */
	public static final String[] SIMPLE_NAMES = { "int", "short", "byte", "char", "boolean", "float", "String", "void" };
	public static final int[] SIMPLE_CODES = { TS_INT, TS_SHORT, TS_BYTE, TS_CHAR, TS_BOOL, TS_FLOAT, TS_STRING, TS_VOID };

	public Vector tokens;
	/**
	 * Index of the current token. Parse methods advance it, and several save it and rewind it.
	 */
	public int pos;
	public JccSymbolLocator sym;
	public JccCodeBuilder cb;
	public JccFunction current;
	// token index just past the last call parsed, so that an expression statement can tell it is one
	public int callEnd;

	public byte[] compile(String source) throws JccException
	{
		tokenize(source);
		pos = 0;
		sym = new JccSymbolLocator();
		cb = new JccCodeBuilder();
		try
		{
			// Imports are accepted only before the first function.
			while (is("import"))
			{
				pos++;
				int line = line();
				String sName = ident();
				expect(";");
				try
				{
					sym.importLib(sName);
				}
				catch (JccException e)
				{
					// The library error is rethrown with the line of the import, which its message
					// does not carry.
					throw err(line, e.getMessage());
				}
			}

			// first pass: every signature, so that calls may come before definitions
			Vector bodies = new Vector();
			Vector funcs = new Vector();
			// Everything after the imports must be a function definition: a return type, a name, a
			// parameter list and a braced body.
			while (kind() != T_EOF)
			{
				int line = line();
				JccType type = parseType(true);
				String sName = ident();
				JccFunction f = new JccFunction(sName, type, false);
				Vector params = new Vector();
				expect("(");
				while (!is(")"))
				{
					if (params.size() > 0)
						expect(",");
					JccType t = parseType(false);
					params.addElement(new JccVar(ident(), t));
				}
				// Steps over the closing ")".
				pos++;
				f.args = new JccType[params.size()];
				for (int i = 0; i < f.args.length; i++)
					f.args[i] = ((JccVar) params.elementAt(i)).type;
				if (!sym.addFunc(f))
					throw err(line, "duplicate function '" + f.getSpec() + "'");
				funcs.addElement(f);
				// Each body is recorded as its parameter list and the index of its "{" token, so
				// that the second pass can jump straight back to it.
				bodies.addElement(new Object[] { params, new Integer(pos) });
				// The body is only bracket-counted here, so errors inside it are reported in the
				// second pass.
				skipGroup("{");
			}
			if (sym.funcsBySpec.get("main()") == null)
				throw err("no function 'main()'");

			// second pass: the bodies
			for (int i = 0; i < funcs.size(); i++)
			{
				Object[] q = (Object[]) bodies.elementAt(i);
				// Rewinds the token position to this function's "{".
				pos = ((Integer) q[1]).intValue();
				compileFunction((JccFunction) funcs.elementAt(i), (Vector) q[0]);
			}

			JccExeBuilder exe = new JccExeBuilder();
			exe.write(sym.getLibs(), sym.getFuncs());
			return exe.result;
		}
		catch (IOException e)
		{
			throw new JccException(e.toString());
		}
	}

	//----------------------------------------------------------------
	// tokens: Object[] { Integer kind, String text, Integer line }

	public void tokenize(String s) throws JccException
	{
		tokens = new Vector();
		int line = 1;
		int i = 0;
		int n = s.length();
		while (i < n)
		{
			char c = s.charAt(i);
			// Newlines are counted here so that each token carries its line for error messages.
			if (c == '\n')
			{
				line++;
				i++;
			}
			else if (c == ' ' || c == '\t' || c == '\r')
				i++;
			else if (s.startsWith("//", i))
			{
				// Stops at the newline without consuming it, so that the newline branch still
				// counts the line.
				while (i < n && s.charAt(i) != '\n')
					i++;
			}
			else if (s.startsWith("/*", i))
			{
				int end = s.indexOf("*/", i + 2);
				if (end < 0)
					throw err(line, "unclosed comment");
				for (; i < end + 2; i++)
					if (s.charAt(i) == '\n')
						line++;
			}
			else if (Character.isDigit(c))
			{
				int start = i;
				while (i < n && Character.isDigit(s.charAt(i)))
					i++;
				int kind = T_INT;
				// A dot makes a float only when a digit follows it. "1.5" is one T_FLOAT token,
				// while "1." gives T_INT "1" followed by the operator ".". Exponents are not read.
				if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1)))
				{
					kind = T_FLOAT;
					i++;
					while (i < n && Character.isDigit(s.charAt(i)))
						i++;
				}
				addToken(kind, s.substring(start, i), line);
			}
			else if (Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_')
			{
				int start = i;
				while (i < n && (Character.isLowerCase(s.charAt(i)) || Character.isUpperCase(s.charAt(i))
						|| Character.isDigit(s.charAt(i)) || s.charAt(i) == '_'))
					i++;
				addToken(T_IDENT, s.substring(start, i), line);
			}
			else if (c == '"' || c == '\'')
			{
				StringBuffer sb = new StringBuffer();
				i++;
				// The literal ends at the matching quote. A newline or the end of the text leaves
				// it unterminated, which is caught below.
				while (i < n && s.charAt(i) != c && s.charAt(i) != '\n')
				{
					char ch = s.charAt(i++);
					if (ch == '\\' && i < n)
					{
						ch = s.charAt(i++);
						if (ch == 'n')
							ch = '\n';
						else if (ch == 't')
							ch = '\t';
						else if (ch != '"' && ch != '\'' && ch != '\\')
							throw err(line, "bad escape '\\" + ch + "'");
					}
					sb.append(ch);
				}
				// Rejects unterminated literals and character literals whose length is not exactly
				// one after escapes, such as 'ab' or ''.
				if (i >= n || s.charAt(i) != c || (c == '\'' && sb.length() != 1))
					throw err(line, "bad " + (c == '"' ? "string" : "character") + " literal");
				i++;
				addToken(c == '"' ? T_STR : T_CHAR, sb.toString(), line);
			}
			else
			{
				// Two-character operators are tried first, so "<=" becomes one token. For "a<b"
				// the pair "<b" is not in the list and "<" is taken alone.
				String op = s.substring(i, Math.min(i + 2, n));
				if (!(op.equals("||") || op.equals("&&") || op.equals("==") || op.equals("!=") || op.equals("<=")
						|| op.equals(">=") || op.equals("<<") || op.equals(">>")))
					op = s.substring(i, i + 1);
				// Only one-character tokens are checked against this set, because two-character
				// ones come from the list above.
				if (op.length() == 1 && "|^&<>+-*/%!~=()[]{};,.".indexOf(op) < 0)
					throw err(line, "unexpected character '" + op + "'");
				addToken(T_OP, op, line);
				i += op.length();
			}
		}
		// The end token takes the last line number, so errors at end of file report that line.
		addToken(T_EOF, "end of file", line);
	}

	public void addToken(int kind, String text, int line)
	{
		tokens.addElement(new Object[] { new Integer(kind), text, new Integer(line) });
	}

	public int kind()
	{
		return kindAt(pos);
	}

	public String text()
	{
		return textAt(pos);
	}

	public String textAt(int i)
	{
		return (String) ((Object[]) tokens.elementAt(Math.min(i, tokens.size() - 1)))[1];
	}

	public int kindAt(int i)
	{
		return ((Integer) ((Object[]) tokens.elementAt(Math.min(i, tokens.size() - 1)))[0]).intValue();
	}

	public int line()
	{
		// Unlike textAt, the index is not clamped, so pos must be within the token list.
		return ((Integer) ((Object[]) tokens.elementAt(pos))[2]).intValue();
	}

	/**
	 * True when the current token is the operator or word s (never a literal).
	 */
	public boolean is(String s)
	{
		return isAt(pos, s);
	}

	public boolean isAt(int i, String s)
	{
		// Literal kinds are excluded, so a string literal "if" never matches the word if.
		return (kindAt(i) == T_OP || kindAt(i) == T_IDENT) && textAt(i).equals(s);
	}

	public void expect(String s) throws JccException
	{
		if (!is(s))
			throw err("expected '" + s + "' but found '" + text() + "'");
		pos++;
	}

	public String ident() throws JccException
	{
		if (kind() != T_IDENT || isKeyword(text()))
			throw err("expected a name but found '" + text() + "'");
		// Returns the current text and then advances.
		return textAt(pos++);
	}

	public boolean isKeyword(String s)
	{
		// Type names and these words cannot be used as names for functions, variables or
		// parameters.
		return simpleCode(s) != -1 || s.equals("import") || s.equals("if") || s.equals("else") || s.equals("while")
				|| s.equals("return") || s.equals("new") || s.equals("true") || s.equals("false");
	}

	public JccException err(String msg)
	{
		return err(line(), msg);
	}

	public static JccException err(int line, String msg)
	{
		return new JccException("line " + line + ": " + msg);
	}

	/**
	 * Moves past the balanced group of brackets that starts at the current token, which must be
	 * open.
	 */
	public void skipGroup(String open) throws JccException
	{
		if (!is(open))
			throw err("expected '" + open + "' but found '" + text() + "'");
		// Brackets of all three kinds are counted together, not matched by kind. The first token
		// is the opener, so depth starts at 1, and the loop stops just after the token that brings
		// depth back to 0; for "( a [ b ] )" that is the final ")".
		int depth = 0;
		do
		{
			if (kind() == T_EOF)
				throw err("no closing bracket for '" + open + "'");
			if (is("{") || is("(") || is("["))
				depth++;
			else if (is("}") || is(")") || is("]"))
				depth--;
			pos++;
		}
		while (depth > 0);
	}

	//----------------------------------------------------------------
	// types

	public int simpleCode(String s)
	{
		for (int i = 0; i < SIMPLE_NAMES.length; i++)
			if (SIMPLE_NAMES[i].equals(s))
				return SIMPLE_CODES[i];
		return -1;
	}

	/**
	 * A declaration starts here: a simple type, or a name followed by a name or by [].
	 */
	public boolean isTypeStart()
	{
		if (kind() != T_IDENT)
			return false;
		// "Foo x" and "Foo[] x" start a declaration. "x[0] = 1" does not, because "[" is followed
		// by "0", and "x = 1" does not either.
		return simpleCode(text()) != -1 || kindAt(pos + 1) == T_IDENT || (isAt(pos + 1, "[") && isAt(pos + 2, "]"));
	}

	public JccType parseBaseType() throws JccException
	{
		if (kind() != T_IDENT)
			throw err("expected a type but found '" + text() + "'");
		int code = simpleCode(text());
		if (code != -1)
		{
			pos++;
			return new JccType(code, 0);
		}
		// Any other name must be an object type from an imported library, and that object's shared
		// type is returned.
		JccObject obj = sym.getObject(text());
		if (obj == null)
			throw err("unknown type '" + text() + "'");
		pos++;
		return obj.type;
	}

	public JccType parseType(boolean allowVoid) throws JccException
	{
		JccType type = parseBaseType();
		int levels = 0;
		while (is("["))
		{
			pos++;
			expect("]");
			levels++;
		}
		// void is allowed only where allowVoid is set, which is a function's return type, and
		// never with brackets.
		if (type.simple == TS_VOID && (levels > 0 || !allowVoid))
			throw err("void is only a return type");
		// Wraps the base type with the number of bracket pairs: "int[][]" becomes JccType(int, 2).
		return levels > 0 ? new JccType(type, levels) : type;
	}

	public static boolean isSimple(JccType t, int code)
	{
		return t.kind == TT_SIMPLE && t.simple == code;
	}

	public static boolean isIntLike(JccType t)
	{
		return isSimple(t, TS_INT) || isSimple(t, TS_SHORT) || isSimple(t, TS_BYTE) || isSimple(t, TS_CHAR);
	}

	public static String typeName(JccType t)
	{
		if (t.kind == TT_ARRAY)
			return typeName(t.arrayItems) + "[]";
		if (t.kind == TT_OBJECT)
			return t.obj.jcc_name;
		for (int i = 0; i < SIMPLE_CODES.length; i++)
			if (SIMPLE_CODES[i] == t.simple)
				return SIMPLE_NAMES[i];
		return "?";
	}

	/**
	 * Emits what turns a value of type from into type to where the rules allow it without a cast:
	 * the same type, byte/short/char to int, and any of them to float.
	 */
	public void widen(JccType from, JccType to, String where) throws JccException, IOException
	{
		// An int-like value going to int emits no code. The reverse direction fails: in "byte b =
		// 1;" the literal is typed int, so a cast is required.
		if (from.equals(to) || (isSimple(to, TS_INT) && isIntLike(from)))
			return;
		if (isSimple(to, TS_FLOAT) && isIntLike(from))
			cb.oper(OP_INT_TO_FLOAT);
		else
			throw err("type mismatch in " + where + ": " + typeName(from) + " to " + typeName(to));
	}

	//----------------------------------------------------------------
	// functions and statements

	public void compileFunction(JccFunction f, Vector params) throws JccException, IOException
	{
		// current is what return statements check against.
		current = f;
		sym.enterFunction();
		// Parameters live in an outer block of their own, and block() opens the body's block
		// inside it.
		sym.enterBlock();
		for (int i = 0; i < params.size(); i++)
			declare((JccVar) params.elementAt(i));
		cb.startblock();
		block();
		// A body that runs off its end still returns.
		cb.oper(OP_RETV);
		cb.endblock();
		byte[] body = cb.code;

		// The header is built after the body because functionVars is complete only once every
		// local has been declared. It is then placed in front of the body: the variable count,
		// then each vardef.
		cb.startblock();
		cb.dataInt(sym.functionVars.size());
		for (int i = 0; i < sym.functionVars.size(); i++)
			cb.vardef((JccVar) sym.functionVars.elementAt(i));
		cb.endblock();

		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(cb.code);
		all.write(body);
		f.code = all.toByteArray();
		// Blocks are left in the reverse order of entering.
		sym.exitBlock();
		sym.exitFunction();
	}

	public void declare(JccVar v) throws JccException
	{
		if (!sym.addVar(v))
			throw err("'" + v.name + "' is already declared");
		// The slot number is the last index of functionVars, which relies on addVar having just
		// appended v.
		v.iNum = sym.functionVars.size() - 1;
	}

	public void block() throws JccException, IOException
	{
		expect("{");
		sym.enterBlock();
		while (!is("}"))
		{
			// Checking for end of file gives a missing '}' error here instead of a confusing error
			// from statement().
			if (kind() == T_EOF)
				throw err("missing '}'");
			statement();
		}
		pos++;
		sym.exitBlock();
	}

	public void statement() throws JccException, IOException
	{
		if (is("{"))
			block();
		else if (is("if"))
		{
			pos++;
			condition();
			// OP_COND_IF takes two short offsets. The first stays zero, so a true condition runs
			// straight into the then part. The second is patched to the byte distance from `from`
			// to the end of the then part.
			cb.opcode(OP_COND_IF);
			int at = cb.position;
			cb.dataShort((short) 0); // the then part follows at once
			cb.dataShort((short) 0);
			int from = cb.position;
			statement();
			if (is("else"))
			{
				pos++;
				// With an else, the then part ends in a JMP over the else code. Because the JMP is
				// emitted before the second offset is patched, a false condition skips it and
				// lands on the else code.
				cb.opcode(OP_JMP);
				int jmpAt = cb.position;
				cb.dataShort((short) 0);
				int jmpFrom = cb.position;
				cb.postWrite(at + 2, new Short((short) (cb.position - from)));
				statement();
				// The JMP offset is measured from the end of its own short, just as the COND_IF
				// offsets are measured from the end of theirs.
				cb.postWrite(jmpAt, new Short((short) (cb.position - jmpFrom)));
			}
			else
				cb.postWrite(at + 2, new Short((short) (cb.position - from)));
		}
		else if (is("while"))
		{
			// JMP to the condition, the body, then the condition jumping back to the body
			pos++;
			cb.opcode(OP_JMP);
			int jmpAt = cb.position;
			cb.dataShort((short) 0);
			int bodyStart = cb.position;
			int condPos = pos;
			// The condition comes first in the source but its code must follow the body, so its
			// token position is saved and its tokens are skipped for now.
			skipGroup("(");
			statement();
			int afterBody = pos;
			// On entry, the first JMP skips the body and lands on the condition.
			cb.postWrite(jmpAt, new Short((short) (cb.position - bodyStart)));
			pos = condPos;
			condition();
			// Rewinds to compile the condition, then returns to the token after the body.
			pos = afterBody;
			cb.opcode(OP_COND_JMP);
			// The backward offset is relative to the end of this short. For example, with
			// bodyStart 3 and the short written at 20, the offset is 3 - 22 = -19.
			cb.dataShort((short) (bodyStart - (cb.position + 2)));
		}
		else if (is("return"))
		{
			pos++;
			if (is(";"))
			{
				// A bare return is allowed only in a void function.
				if (!isSimple(current.type, TS_VOID))
					throw err("missing return value");
				cb.oper(OP_RETV);
			}
			else
			{
				if (isSimple(current.type, TS_VOID))
					throw err("type mismatch in return: a void function returns no value");
				// The value is widened to the declared return type, so an int function may return
				// a char, but a byte function cannot return an int.
				widen(expression(), current.type, "return");
				cb.oper(OP_RET);
			}
			expect(";");
		}
		else if (isTypeStart())
		{
			JccType type = parseType(false);
			JccVar v = new JccVar(ident(), type);
			if (is("="))
			{
				pos++;
				// The name is declared only after its initializer has been compiled, so the
				// initializer cannot refer to the variable it declares.
				widen(expression(), type, "assignment");
				declare(v);
				cb.setlocal(v);
			}
			else
				declare(v);
			expect(";");
		}
		else if (kind() == T_IDENT && isAt(pos + 1, "="))
		{
			JccVar v = variable();
			pos++;
			widen(expression(), v.type, "assignment");
			cb.setlocal(v);
			expect(";");
		}
		else if (kind() == T_IDENT && isArrayStore())
			arrayStore();
		else
		{
			JccType t = expression();
			// The statement must end exactly where the last parsed call ended, so "x;" and "a +
			// 1;" are rejected while "f();" and "s.length();" are accepted.
			if (callEnd != pos)
				throw err("not a statement");
			// The unused result is popped.
			if (!isSimple(t, TS_VOID))
				cb.pop();
			expect(";");
		}
	}

	public void condition() throws JccException, IOException
	{
		expect("(");
		JccType t = expression();
		// There is no integer truthiness: "if (1)" is a type error.
		if (!isSimple(t, TS_BOOL))
			throw err("type mismatch in condition: " + typeName(t) + " to boolean");
		expect(")");
	}

	public boolean isArrayStore() throws JccException
	{
		int start = pos;
		pos++;
		// Lookahead only: it needs at least one bracket group followed by "=", and it restores pos
		// in every case.
		while (is("["))
			skipGroup("[");
		boolean store = pos > start + 1 && is("=");
		pos = start;
		return store;
	}

	/**
	 * name[i]...[j] = value: pushes the array, the value, then the last index for ARRAY_STORE.
	 */
	public void arrayStore() throws JccException, IOException
	{
		JccVar v = variable();
		cb.pushlocal(v);
		JccType t = v.type;
		while (true)
		{
			// Every bracket level needs one more level of array type.
			if (t.kind != TT_ARRAY)
				throw err("'" + v.name + "' is not an array of that depth");
			int indexPos = pos;
			skipGroup("[");
			if (is("="))
			{
				pos++;
				// The value is compiled first, and then the tokens are rewound to compile the last
				// index. For "a[i][j] = v;" this emits a, i, ARRAY_LOAD, v, j, ARRAY_STORE.
				widen(expression(), t.arrayItems, "assignment");
				int end = pos;
				pos = indexPos;
				index();
				pos = end;
				cb.oper(OP_ARRAY_STORE);
				expect(";");
				return;
			}
			pos = indexPos;
			index();
			// Levels before the last one load the inner array.
			cb.oper(OP_ARRAY_LOAD);
			t = t.arrayItems;
		}
	}

	public void index() throws JccException, IOException
	{
		expect("[");
		JccType t = expression();
		// Any int-like index is accepted, and no conversion code is emitted.
		if (!isIntLike(t))
			throw err("type mismatch in index: " + typeName(t) + " to int");
		expect("]");
	}

	public JccVar variable() throws JccException
	{
		String sName = ident();
		JccVar v = sym.getVar(sName);
		if (v == null)
		{
			// Steps back so that the error reports the line of the name.
			pos--;
			throw err("unknown variable '" + sName + "'");
		}
		return v;
	}

	//----------------------------------------------------------------
	// expressions, lowest precedence first

	public static final String[] OPS = { "||", "&&", "|", "^", "&", "==", "!=", "<", ">", "<=", ">=", "<<", ">>", "+",
			"-", "*", "/", "%" };
	/**
	 * These arrays are parallel to OPS: each index gives the int opcode, the float opcode (0 means
	 * no float form) and the precedence level. binary relies on indexes 0-1 being the logical
	 * operators and 5-10 the comparisons.
	 */
	public static final int[] INT_OPS = { OP_COND_OR, OP_COND_AND, OP_OR, OP_XOR, OP_AND, OP_EQ, OP_NEQ, OP_LT, OP_GT,
			OP_LE, OP_GE, OP_SHL, OP_SHR, OP_ADD, OP_SUB, OP_MUL, OP_DIV, OP_MOD };
	public static final int[] FLOAT_OPS = { 0, 0, 0, 0, 0, OP_FEQ, OP_FNEQ, OP_FLT, OP_FGT, OP_FLE, OP_FGE, 0, 0, OP_FADD,
			OP_FSUB, OP_FMUL, OP_FDIV, 0 };
	/**
	 * The levels are 0 for ||, 1 for &&, 2 for |, 3 for ^, 4 for &, 5 for equality, 6 for
	 * relational, 7 for shifts, 8 for additive and 9 for multiplicative. LEVELS is one past the
	 * highest.
	 */
	public static final int[] LEVEL_OF = { 0, 1, 2, 3, 4, 5, 5, 6, 6, 6, 6, 7, 7, 8, 8, 9, 9, 9 };
	public static final int LEVELS = 10;

	public JccType expression() throws JccException, IOException
	{
		return binary(0);
	}

	/**
	 * The index in OPS of the operator here if it has this precedence level, else -1.
	 */
	public int operatorAt(int level)
	{
		for (int i = 0; kind() == T_OP && i < OPS.length; i++)
			if (LEVEL_OF[i] == level && OPS[i].equals(text()))
				return i;
		return -1;
	}

	public JccType operand(int level) throws JccException, IOException
	{
		// Each level parses its operands at the next level up, and the last level falls through to
		// unary, so "a + b * c" groups b * c first.
		return level + 1 < LEVELS ? binary(level + 1) : unary();
	}

	public JccType binary(int level) throws JccException, IOException
	{
		JccType left = operand(level);
		int i;
		// The loop makes operators at one level left-associative: "a - b - c" is parsed as (a - b)
		// - c.
		while ((i = operatorAt(level)) != -1)
		{
			String op = OPS[i];
			int line = line();
			pos++;
			// The mark is taken after the operator and before any code of the right operand.
			Object[] mark = mark();
			JccType right = operand(level);
			boolean concat = op.equals("+") && (isSimple(left, TS_STRING) || isSimple(right, TS_STRING));
			boolean floats = !concat && (isSimple(left, TS_FLOAT) || isSimple(right, TS_FLOAT));
			boolean ok;
			if (concat)
				ok = left.kind == TT_SIMPLE && right.kind == TT_SIMPLE && left.simple != TS_VOID && right.simple != TS_VOID;
			else if (floats)
				ok = FLOAT_OPS[i] != 0 && (isIntLike(left) || isSimple(left, TS_FLOAT))
						&& (isIntLike(right) || isSimple(right, TS_FLOAT));
			else if (isIntLike(left) && isIntLike(right))
				ok = level > 1;
			else
				ok = isSimple(left, TS_BOOL) && isSimple(right, TS_BOOL) && (level <= 1 || level == 5);
			if (!ok)
				throw err(line, "type mismatch in operator '" + op + "': " + typeName(left)
						+ " and " + typeName(right));
			if (concat || floats)
			{
				// the left value is converted before the right one is pushed
				if (!isSimple(left, concat ? TS_STRING : TS_FLOAT))
				{
					// The right operand's code is already in the buffer, so it is dropped, the
					// left value's conversion is emitted, and the right operand is parsed again.
					// For "1 + 2.5" this gives 1, INT_TO_FLOAT, 2.5, FADD.
					reset(mark);
					convert(left, concat);
					right = operand(level);
				}
				convert(right, concat);
			}
			if (concat)
			{
				cb.oper(OP_CONCAT_STR);
				left = JccType.TYPE_STRING;
			}
			else
			{
				cb.oper(floats ? FLOAT_OPS[i] : INT_OPS[i]);
				// Logical operators and comparisons yield boolean. All other operators yield int
				// or float, so char + char is int.
				if (i <= 1 || (i >= 5 && i <= 10))
					left = JccType.TYPE_BOOL;
				else
					left = floats ? JccType.TYPE_FLOAT : JccType.TYPE_INT;
			}
		}
		return left;
	}

	/**
	 * Turns an operand into a String for concatenation, or into a float for a float operator.
	 */
	public void convert(JccType t, boolean concat) throws IOException
	{
		// char is tested before the int-like case, so a char takes its own string conversion
		// rather than the int one. String operands need no conversion.
		if (!concat)
		{
			if (isIntLike(t))
				cb.oper(OP_INT_TO_FLOAT);
		}
		else if (isSimple(t, TS_CHAR))
			cb.oper(OP_CHAR_TO_STR);
		else if (isIntLike(t))
			cb.oper(OP_INT_TO_STR);
		else if (isSimple(t, TS_BOOL))
			cb.oper(OP_BOOL_TO_STRING);
		else if (isSimple(t, TS_FLOAT))
			cb.oper(OP_FLOAT_TO_STRING);
	}

	/**
	 * A point in the code and the tokens to come back to, when a value already emitted needs a
	 * conversion before it.
	 */
	public Object[] mark()
	{
		// Saves the token index, the code position and the buffer length.
		return new Object[] { new Integer(pos), new Integer(cb.position), new Integer(cb.buffer.size()) };
	}

	public void reset(Object[] mark)
	{
		pos = ((Integer) mark[0]).intValue();
		cb.position = ((Integer) mark[1]).intValue();
		byte[] code = cb.buffer.toByteArray();
		cb.buffer.reset();
		// The buffer is truncated by copying its prefix back into it.
		cb.buffer.write(code, 0, ((Integer) mark[2]).intValue());
	}

	public JccType unary() throws JccException, IOException
	{
		int line = line();
		if (is("-"))
		{
			pos++;
			// The sign is folded into a number literal and emits no subtraction, so "-2147483648"
			// parses even though 2147483648 on its own is a bad number.
			if (kind() == T_INT || kind() == T_FLOAT)
				return literal("-");
			Object[] mark = mark();
			// The int zero is emitted before the operand's type is known. Negation is compiled as
			// 0 - x.
			cb.iconst(0);
			JccType t = unary();
			if (isSimple(t, TS_FLOAT))
			{
				// For a float operand the code is rewound and redone with a float zero and FSUB.
				reset(mark);
				fconst(0);
				unary();
				cb.oper(OP_FSUB);
				return t;
			}
			if (!isIntLike(t))
				throw err(line, "type mismatch in operator '-': " + typeName(t));
			cb.oper(OP_SUB);
			return JccType.TYPE_INT;
		}
		if (is("!") || is("~"))
		{
			boolean not = is("!");
			pos++;
			JccType t = unary();
			if (not ? !isSimple(t, TS_BOOL) : !isIntLike(t))
				throw err(line, "type mismatch in operator '" + (not ? "!" : "~") + "': " + typeName(t));
			cb.oper(not ? OP_NOT : OP_BIT_COMPL);
			return not ? t : JccType.TYPE_INT;
		}
		// This is a cast only when "(" is followed by a simple type name or a known object type,
		// so "(x + 1)" with a variable x is a parenthesized expression.
		if (is("(") && kindAt(pos + 1) == T_IDENT
				&& (simpleCode(textAt(pos + 1)) != -1 || sym.getObject(textAt(pos + 1)) != null))
		{
			pos++;
			JccType to = parseType(false);
			expect(")");
			JccType from = unary();
			// Same-type casts emit nothing. Other casts must be a row of CASTS: (byte) 300 emits
			// INT_TO_BYTE, and (String) 2.5 emits FLOAT_TO_STRING.
			if (from.equals(to))
				return to;
			for (int i = 0; i < CASTS.length; i++)
				if (isSimple(from, CASTS[i][0]) && isSimple(to, CASTS[i][1]))
				{
					cb.oper(CASTS[i][2]);
					return to;
				}
			throw err(line, "can't cast " + typeName(from) + " to " + typeName(to));
		}
		return postfix();
	}

	public void fconst(float f) throws IOException
	{
		cb.opcode(OP_FCONST);
		// The float goes into an int operand as its IEEE bit pattern.
		cb.dataInt(Float.floatToIntBits(f));
	}

	public JccType literal(String sign) throws JccException, IOException
	{
		String s = sign + text();
		try
		{
			if (kind() == T_FLOAT)
			{
				fconst(Float.parseFloat(s));
				pos++;
				return JccType.TYPE_FLOAT;
			}
			cb.iconst(Integer.parseInt(s));
			pos++;
			return JccType.TYPE_INT;
		}
		catch (NumberFormatException e)
		{
			// Out-of-range numbers, such as 3000000000, end up here.
			throw err("bad number '" + s + "'");
		}
	}

	public JccType primary() throws JccException, IOException
	{
		int k = kind();
		if (k == T_INT || k == T_FLOAT)
			return literal("");
		if (k == T_CHAR)
		{
			// The character literal is pushed as its code but typed char, which affects
			// concatenation and overload lookup.
			cb.iconst(text().charAt(0));
			pos++;
			return JccType.TYPE_CHAR;
		}
		if (k == T_STR)
		{
			cb.ldc(text());
			pos++;
			return JccType.TYPE_STRING;
		}
		if (is("true") || is("false"))
		{
			// true and false are pushed as the ints 1 and 0.
			cb.iconst(is("true") ? 1 : 0);
			pos++;
			return JccType.TYPE_BOOL;
		}
		if (is("("))
		{
			pos++;
			JccType t = expression();
			expect(")");
			return t;
		}
		if (is("new"))
			return newExpression();
		if (k == T_IDENT && isAt(pos + 1, "("))
		{
			int line = line();
			String sName = ident();
			JccType[] args = arguments();
			JccFunction f = sym.getFunc(JccFunction.getSpec(sName, args));
			// The second lookup uses int in place of each int-like argument, so f('a') finds
			// f(int) when there is no f(char).
			if (f == null)
				f = sym.getFunc(JccFunction.getSpec(sName, asInts(args)));
			if (f == null)
			{
				// If any function with this name exists, the error is a type mismatch; otherwise
				// the function is unknown.
				for (Enumeration e = sym.funcsBySpec.keys(); e.hasMoreElements();)
					if (((String) e.nextElement()).startsWith(sName + "("))
						throw err(line, "type mismatch in arguments of '" + sName + "': "
								+ JccFunction.getSpec(sName, args));
				throw err(line, "unknown function '" + JccFunction.getSpec(sName, args) + "'");
			}
			cb.call(f);
			// Records where this call ended, for the expression-statement check.
			callEnd = pos;
			return f.type;
		}
		if (k != T_IDENT)
			throw err("unexpected '" + text() + "'");
		JccVar v = variable();
		cb.pushlocal(v);
		return v.type;
	}

	public JccType[] arguments() throws JccException, IOException
	{
		Vector v = new Vector();
		expect("(");
		while (!is(")"))
		{
			if (v.size() > 0)
				expect(",");
			JccType t = expression();
			// A void call cannot be an argument.
			if (isSimple(t, TS_VOID))
				throw err("type mismatch in argument: void");
			v.addElement(t);
		}
		pos++;
		JccType[] args = new JccType[v.size()];
		v.copyInto(args);
		return args;
	}

	/**
	 * Only the lookup spec changes and no code is emitted, which matches widen emitting nothing
	 * for int-like to int.
	 */
	public static JccType[] asInts(JccType[] args)
	{
		JccType[] result = new JccType[args.length];
		for (int i = 0; i < args.length; i++)
			result[i] = isIntLike(args[i]) ? JccType.TYPE_INT : args[i];
		return result;
	}

	public JccType newExpression() throws JccException, IOException
	{
		int line = line();
		pos++;
		JccType base = parseBaseType();
		if (base.simple == TS_VOID)
			throw err("void is only a return type");
		if (is("("))
		{
			pos++;
			expect(")");
			// "new T()" is only for object types; "new int()" is rejected.
			if (base.kind != TT_OBJECT)
				throw err(line, "'new " + typeName(base) + "()' needs an object type");
			JccObject obj = sym.getObject(base.obj.jcc_name);
			cb.opcode(OP_NEW_OBJECT);
			cb.data(obj.iLib);
			cb.data(obj.iObject);
			return base;
		}
		int depth = 0;
		// Each bracket pair compiles a size expression left on the stack. "new int[2][3]" has
		// depth 2 and type int[][].
		do
		{
			index();
			depth++;
		}
		while (is("["));
		cb.opcode(OP_NEW_ARRAY);
		// The NEW_ARRAY operands are the base kind, then either the simple code or the library and
		// object indexes, then the depth.
		cb.data(base.kind);
		if (base.kind == TT_SIMPLE)
			cb.data(base.simple);
		else
		{
			JccObject obj = sym.getObject(base.obj.jcc_name);
			cb.data(obj.iLib);
			cb.data(obj.iObject);
		}
		cb.data(depth);
		return new JccType(base, depth);
	}

	public JccType postfix() throws JccException, IOException
	{
		JccType t = primary();
		while (is("[") || is("."))
		{
			int line = line();
			if (is("["))
			{
				if (t.kind != TT_ARRAY)
					throw err("type mismatch: " + typeName(t) + " is not an array");
				index();
				cb.oper(OP_ARRAY_LOAD);
				t = t.arrayItems;
				continue;
			}
			pos++;
			String sName = ident();
			// An array's length is read without parentheses and a String's with "length()".
			// callEnd is set only for the String form, so "s.length();" is a statement and
			// "a.length;" is not.
			if (t.kind == TT_ARRAY && sName.equals("length") && !is("("))
			{
				cb.oper(OP_ARRAY_LEN);
				t = JccType.TYPE_INT;
			}
			else if (isSimple(t, TS_STRING) && sName.equals("length") && is("("))
			{
				pos++;
				expect(")");
				cb.oper(OP_STRING_LEN);
				t = JccType.TYPE_INT;
				callEnd = pos;
			}
			else
			{
				// Any other member must be a method of an object type. The receiver is already on
				// the stack from primary, and the arguments follow it.
				JccObject obj = t.kind == TT_OBJECT ? sym.getObject(t.obj.jcc_name) : null;
				if (obj == null || !is("("))
					throw err(line, "unknown method '" + sName + "' of " + typeName(t));
				JccType[] args = arguments();
				// The same two-step overload lookup as for functions: exact argument types first,
				// then int-like arguments as int.
				JccFunction f = obj.getFunc(JccFunction.getSpec(sName, args));
				if (f == null)
					f = obj.getFunc(JccFunction.getSpec(sName, asInts(args)));
				if (f == null)
					throw err(line, "unknown method '" + JccFunction.getSpec(sName, args)
							+ "' of " + typeName(t));
				cb.opcode(OP_INVOKE);
				// INVOKE's operands are the method's iFunc and the argument count.
				cb.dataInt(f.iFunc);
				cb.dataInt(args.length);
				t = f.type;
				callEnd = pos;
			}
		}
		return t;
	}
}
