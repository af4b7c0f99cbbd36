/*
 * Defines the integer opcode constants shared by the runtime. Interface fields are implicitly
 * public static final, so any class can implement or import this interface to use the names. The
 * codes run from 0x01 to 0x54 with no gaps or repeats, so each name maps to exactly one value.
 */
package runtime;

public interface JccRuntimeConst
{
	int OP_INT_TO_STR = 0x01;
	int OP_CONCAT_STR = 0x02;
	int OP_CHAR_TO_STR = 0x03;
	int OP_COND_OR = 0x04;
	int OP_COND_AND = 0x05;
	int OP_OR = 0x06;
	int OP_XOR = 0x07;
	int OP_AND = 0x08;
	int OP_EQ = 0x09;
	int OP_NEQ = 0x0a;
	int OP_LT = 0x0b;
	int OP_GT = 0x0c;
	int OP_LE = 0x0d;
	int OP_GE = 0x0e;
	int OP_ADD = 0x0f;
	int OP_SUB = 0x10;
	int OP_MUL = 0x11;
	int OP_DIV = 0x12;
	int OP_MOD = 0x13;
	int OP_SHL = 0x14;
	int OP_SHR = 0x15;
	int OP_BIT_COMPL = 0x16;
	int OP_NOT = 0x17;
	int OP_ICONST = 0x18;
	int OP_STR = 0x19;
	int OP_CALL = 0x1a;
	int OP_SETLOCAL = 0x1b;
	int OP_POP = 0x1c;
	int OP_PUSHLOCAL = 0x1d;
	int OP_DUP = 0x1e;
	int OP_RET = 0x1f;
	int OP_RETV = 0x20;

	/**
	 * Typed conversions start here at 0x21. INT_TO_STRING and CHAR_TO_STRING have different codes
	 * from INT_TO_STR (0x01) and CHAR_TO_STR (0x03).
	 */
	int OP_INT_TO_BOOL  = 0x21;
	int OP_INT_TO_BYTE  = 0x22;
	int OP_INT_TO_CHAR  = 0x23;
	int OP_INT_TO_SHORT = 0x24;
	int OP_INT_TO_STRING= 0x25;
	int OP_INT_TO_FLOAT = 0x26;

	int OP_BOOL_TO_INT   = 0x27;
	int OP_BOOL_TO_BYTE  = 0x28;
	int OP_BOOL_TO_CHAR  = 0x29;
	int OP_BOOL_TO_SHORT = 0x2a;
	int OP_BOOL_TO_STRING= 0x2b;

	int OP_CHAR_TO_INT   = 0x2c;
	int OP_CHAR_TO_BYTE  = 0x2d;
	int OP_CHAR_TO_SHORT = 0x2e;
	int OP_CHAR_TO_BOOL  = 0x2f;
	int OP_CHAR_TO_STRING= 0x30;

	int OP_BYTE_TO_INT   = 0x31;
	int OP_BYTE_TO_CHAR  = 0x32;
	int OP_BYTE_TO_SHORT = 0x33;
	int OP_BYTE_TO_BOOL  = 0x34;
	int OP_BYTE_TO_STRING= 0x35;

	int OP_SHORT_TO_INT   = 0x36;
	int OP_SHORT_TO_CHAR  = 0x37;
	int OP_SHORT_TO_BOOL  = 0x38;
	int OP_SHORT_TO_BYTE  = 0x39;
	int OP_SHORT_TO_STRING= 0x3a;
	int OP_SHORT_TO_FLOAT = 0x3b;

	int OP_FLOAT_TO_INT = 0x3c;
	int OP_FLOAT_TO_STRING = 0x3d;
	
	int OP_STRING_TO_INT = 0x3e;

	/**
	 * Codes for control flow, arrays, strings, objects and invocation take 0x3f through 0x49.
	 */
	int OP_COND_IF = 0x3f;
	int OP_COND_WHILE = 0x40;
	int OP_JMP = 0x41;
	int OP_COND_JMP = 0x42;
	int OP_NEW_ARRAY = 0x43;
	int OP_ARRAY_LOAD = 0x44;
	int OP_ARRAY_STORE = 0x45;
	int OP_ARRAY_LEN = 0x46;
	int OP_STRING_LEN = 0x47;
	int OP_NEW_OBJECT = 0x48;
	int OP_INVOKE = 0x49;

	//Float operations
	int OP_FCONST = 0x4a;
	
	int OP_FADD = 0x4b;
	int OP_FDIV = 0x4c;
	int OP_FSUB = 0x4d;
	int OP_FMUL = 0x4e;

	//Float comparisons
	int OP_FEQ = 0x4f;
	int OP_FNEQ = 0x50;

	int OP_FLT = 0x51;
	int OP_FGT = 0x52;
	int OP_FLE = 0x53;
	/**
	 * 0x54 is the highest code, so appending a new opcode at 0x55 keeps every value unique.
	 */
	int OP_FGE = 0x54;
}
