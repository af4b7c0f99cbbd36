/*
 * Interprets a compiled program image held in one byte array. parse reads the image header, which
 * lists libraries and a function table, and startProgram looks up an entry function and runs
 * mainLoop until that function returns or stop is called. disasm prints a readable listing of the
 * same image. Values share one Object operand stack as Integer (also standing for booleans, bytes,
 * chars and shorts), Float, String, Object[] arrays and library objects, while each active
 * bytecode call gets its own locals array in frames. A bytecode call pushes the caller's pc onto
 * the operand stack and the return opcodes pop it back, so parse must run before startProgram
 * fills those calls in.
 */
package runtime;

import common.JccConst;
import common.JccObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import library.BaseLibrary;

/**
 * The OP_ constants used unqualified below come from JccRuntimeConst, the only supertype declared
 * here.
 */
public class JccVM
        implements JccRuntimeConst {
    /**
     * The whole image, header included; function offsets and every pc value index into this same
     * array.
     */
    public byte[] code;
    /**
     * Indexed by function number, which is the order of the function table read in parse; each
     * offset points at that function's locals header, not at its first opcode.
     */
    public int[] funcOffsets; // offsets of functions in code
    /**
     * Each length is counted from the offset, so it covers the locals header as well as the
     * instructions, as disasm_func's loop bound offset + length shows.
     */
    public int[] funcLengths; // lengths of functions in code
    /**
     * Index of the next byte to execute; -1 means the entry function has returned, which ends
     * mainLoop.
     */
    public int pc;
    /**
     * Fixed capacity of 128 entries with no growth, so a 129th live value throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object stack[] = new Object[128];
    /**
     * Index of the top element, -1 when the stack is empty.
     */
    public int sp;
    /**
     * One locals array per active bytecode call, up to 128 nested calls; library calls and object
     * methods get no frame.
     */
    public Object frames[][] = new Object[128][];
    /**
     * Index of the current frame, the one SETLOCAL and PUSHLOCAL address; -1 before the entry
     * function is called.
     */
    public int frameDepth;
    /**
     * Loaded in header order, so position i matches the library index i used by CALL, NEW_OBJECT
     * and createObject.
     */
    public BaseLibrary libraries[];
    /**
     * Maps a function name to its Integer index; if a name appears twice the later entry wins here
     * while funcNames keeps both.
     */
    public Hashtable funcIndexByName;
    public String funcNames[];
    /**
     * Checked before each instruction by mainLoop; stop clears it so the loop ends after the
     * current instruction.
     */
    public boolean running;

    /**
     * Only stores the array; nothing is read until parse or disasm is called.
     */
    public JccVM(byte code[]) {
        this.code = code;
    }

    /**
     * Reads the header: an int library count, that many modified-UTF-8 names, an int function
     * count, then per function a UTF name, an int offset and an int length, all big-endian as
     * DataInputStream reads them. Each library name becomes the class name library.<name>, which
     * is instantiated through its no-argument constructor and initialised with init(false); any
     * failure there becomes an IOException naming the library. Truncated input ends in an
     * EOFException from the stream.
     */
    public void parse()
            throws IOException {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(code));
        int library_count = stream.readInt();
        libraries = new BaseLibrary[library_count];
        for (int i = 0; i < library_count; i++) {
            String libname = stream.readUTF();
            try {
                libraries[i] = (BaseLibrary) Class.forName("library." + libname).newInstance();
                libraries[i].init(false);
            } catch (Exception ex) {
                throw new IOException("can't load library " + libname);
            }
        }
        int func_count = stream.readInt();
        funcOffsets = new int[func_count];
        funcNames = new String[func_count];
        funcLengths = new int[func_count];
        funcIndexByName = new Hashtable();
        for (int i = 0; i < func_count; i++) {
            String name = stream.readUTF();
            // Index i is what CALL operands and startProgram use to reach this function.
            funcIndexByName.put(name, new Integer(i));
            funcNames[i] = name;
            funcOffsets[i] = stream.readInt();
            funcLengths[i] = stream.readInt();
        }

        stream.close();
    }

    /**
     * Pre-increments sp, so sp always points at the top element; starting from -1 the first value
     * lands in slot 0.
     */
    public void push(Object value) {
        stack[++sp] = value;
    }

    public Object pop() {
        Object val = stack[sp];
        // Clears the slot so the array keeps no reference to popped values; popping when sp is -1
        // throws ArrayIndexOutOfBoundsException.
        stack[sp] = null;
        sp--;
        return val;
    }

    /**
     * Resets the three indexes, calls the named function with no arguments and runs it until it
     * returns. pc is -1 before the call because callFunc saves the current pc as the return
     * address, so the entry function's RET or RETV restores -1 and mainLoop's loop condition
     * stops.
     */
    public void startProgram(String name) {
        pc = -1; // main function must return to -1
        sp = -1;
        frameDepth = -1;
        // An unknown name makes the Hashtable return null, so intValue throws NullPointerException
        // before anything runs.
        int func_index = ((Integer) funcIndexByName.get(name)).intValue();
        callFunc(-1, func_index, 0);
        // Set only after callFunc, so a stop call made before startProgram has no effect on this
        // run.
        running = true;
        mainLoop();
    }

    public void stop() {
        running = false;
    }

    /**
     * Calls a bytecode function when library_index is -1, otherwise function func_index of that
     * library. Arguments are popped in reverse so args[0] is the first one pushed: with 10 then 20
     * pushed and arg_count 2, args is {10, 20}. For a bytecode call the caller's pc is pushed as
     * the return address and pc jumps to the callee's locals header. After the header loop pc
     * points at the callee's first opcode, which mainLoop executes next in the new frame.
     */
    public void callFunc(int library_index, int func_index, int arg_count) {
        Object args[] = new Object[arg_count];
        for (int i = arg_count - 1; i >= 0; i--)
            args[i] = pop();
        if (library_index == -1) // it's a BC function
        {
            int offset = funcOffsets[func_index];
            push(new Integer(pc));
            pc = offset;
            // The locals header is an int count followed, per local, by an int type and a
            // length-prefixed name; the name is read only to move pc past it.
            int local_count = readInt();
            // A fresh array per call keeps recursive calls' locals apart; index 127 is the deepest
            // frames can hold.
            frames[++frameDepth] = new Object[local_count];
            for (int i = 0; i < local_count; i++) {
                int type = readInt();
                readStr();
                // The first arg_count locals receive the arguments in order; the others start as
                // "", a zero Float or a zero Integer by declared type, with every type other than
                // string and float treated as Integer. Arguments beyond local_count are dropped.
                if (i < arg_count)
                    frames[frameDepth][i] = args[i];
                else {
                    if (type == JccConst.TS_STRING)
                        frames[frameDepth][i] = "";
                    else if (type == JccConst.TS_FLOAT)
                        frames[frameDepth][i] = new Float(0);
                    else
                        frames[frameDepth][i] = new Integer(0);
                }
            }
        } else {
            try {
                // A JccVoid result is not pushed, so a void library call leaves the stack as it
                // was once its arguments were popped.
                Object result = libraries[library_index].callFunction(func_index, args);
                if (!(result instanceof JccVoid))
                    push(result);
            } catch (Exception ex) {
                // Any exception from the library is printed and rethrown as a RuntimeException
                // carrying only its text; mainLoop does not catch it, so it ends the run.
                ex.printStackTrace();
                throw new RuntimeException(ex.toString());
            }
        }
    }

    /**
     * Returns whatever the library at library_index builds for class_index; NEW_OBJECT pushes the
     * result.
     */
    public final JccObject createObject(int library_index, int class_index) {
        return libraries[library_index].createObject(class_index);
    }

    /**
     * Calls method method_index on a library object with its arguments already in order; as in
     * callFunc, a JccVoid result is not pushed and any exception is printed and rethrown as a
     * RuntimeException.
     */
    public void invoke(JccObject jobj, int method_index, Object[] args) {
        try {
            Object result = jobj.callFunc(method_index, args);
            if (!(result instanceof JccVoid))
                push(result);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.toString());
        }

    }

    /**
     * Reads four bytes big-endian from pc and advances pc by 4; each byte is masked with 255 so
     * its sign does not spread. Bytes 00 00 01 02 give 258.
     */
    public int readInt() {
        int a = (code[pc++] & 255) << 24;
        int b = (code[pc++] & 255) << 16;
        int c = (code[pc++] & 255) << 8;
        int d = (code[pc++] & 255);
        return a | b | c | d;
    }

    /**
     * Reads a signed 16-bit value big-endian and advances pc by 2. Only the low byte is masked, so
     * the high byte's sign carries into the result: bytes FF FE give -256 | 254 = -2, which lets
     * jump offsets point backwards.
     */
    public int readShort() {
        short a = (short) (code[pc++] << 8);
        short b = (short) (code[pc++] & 255);
        return a | b;
    }

    /**
     * Reads a two-byte length and then that many raw bytes, decoding them with the platform
     * default charset; pc ends just after the string.
     */
    public String readStr() {
        int len = readShort();
        byte b[] = new byte[len];
        for (int i = 0; i < len; i++)
            b[i] = code[pc++];
        return new String(b);
    }

    /**
     * Fetches and executes one instruction per pass until pc becomes -1 or running is cleared.
     * Binary operations pop the right operand first and the left second, so pushing 7 then 2 and
     * running SUB leaves 5. Comparisons and logical operations push Integer 1 for true and 0 for
     * false, and the jump opcodes treat any nonzero Integer as true. An operand of the wrong type
     * fails with ClassCastException, which propagates out of the loop like every other exception
     * here.
     */
    public void mainLoop() {
        while ((pc != -1) && running) {
            // The first opcode byte is the high one; Java evaluates the operands left to right, so
            // the first pc++ reads the earlier byte.
            int opcode = code[pc++] << 8 | code[pc++];
            if (opcode == OP_INT_TO_STR) {
                Integer val = (Integer) pop();
                push(val.toString());
            } else if (opcode == OP_CHAR_TO_STR) {
                Integer val = (Integer) pop();
                char c = (char) val.intValue();
                push("" + c);
            } else if (opcode == OP_CONCAT_STR) {
                String val2 = (String) pop();
                String val1 = (String) pop();
                push(val1 + val2);
            } else if (opcode == OP_COND_OR) {
                Integer val2 = (Integer) pop();
                Integer val1 = (Integer) pop();
                // Both operands were already computed and pushed, so neither is evaluated lazily
                // here; any nonzero value counts as true.
                boolean result = (val1.intValue() != 0) || (val2.intValue() != 0);
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == OP_COND_AND) {
                Integer val2 = (Integer) pop();
                Integer val1 = (Integer) pop();
                boolean result = (val1.intValue() != 0) && (val2.intValue() != 0);
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == OP_OR) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 | val2));
            } else if (opcode == OP_AND) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 & val2));
            } else if (opcode == OP_XOR) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 ^ val2));
            } else if (opcode == OP_SHL) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                // Java uses only the low five bits of the shift count, so shifting 1 by 33 gives
                // 2.
                push(new Integer(val1 << val2));
            } else if (opcode == OP_SHR) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                // The shift is arithmetic and keeps the sign: -8 shifted by 1 gives -4.
                push(new Integer(val1 >> val2));
            } else if (opcode == OP_EQ) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 == val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == OP_NEQ) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 != val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == OP_LT) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 < val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == OP_GT) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 > val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == OP_LE) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 <= val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == OP_GE) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 >= val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == OP_ADD) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 + val2));

            } else if (opcode == OP_SUB) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 - val2));

            } else if (opcode == OP_MUL) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 * val2));

            } else if (opcode == OP_DIV) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                // Division truncates toward zero, so -7 / 2 is -3; a zero divisor throws
                // ArithmeticException, which ends the run.
                push(new Integer(val1 / val2));

            } else if (opcode == OP_MOD) {
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                // The remainder takes the dividend's sign: -7 % 2 is -1.
                push(new Integer(val1 % val2));


            } else if (opcode == OP_BIT_COMPL) {
                int val = ((Integer) pop()).intValue();
                push(new Integer(~val));

            } else if (opcode == OP_NOT) {
                int val = ((Integer) pop()).intValue();
                // Logical NOT maps 0 to 1 and every other value to 0, unlike BIT_COMPL, which
                // flips all 32 bits.
                boolean result = val == 0;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == OP_FADD) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Float(val1 + val2));

            } else if (opcode == OP_FSUB) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Float(val1 - val2));

            } else if (opcode == OP_FDIV) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                // Float division by zero does not throw; it yields an infinity or NaN.
                push(new Float(val1 / val2));

            } else if (opcode == OP_FMUL) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Float(val1 * val2));

            } else if (opcode == OP_FEQ) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                // Float comparisons push Integer 1 or 0, so they feed the same conditional jumps
                // as the integer comparisons; with a NaN operand every comparison except FNEQ
                // gives 0.
                push(new Integer((val1 == val2) ? 1 : 0));

            } else if (opcode == OP_FNEQ) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 != val2) ? 1 : 0));

            } else if (opcode == OP_FGT) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 > val2) ? 1 : 0));

            } else if (opcode == OP_FLT) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 < val2) ? 1 : 0));

            } else if (opcode == OP_FGE) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 >= val2) ? 1 : 0));

            } else if (opcode == OP_FLE) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 <= val2) ? 1 : 0));

            } else if (opcode == OP_ICONST) {
                // The operand is the 4-byte big-endian integer that follows the opcode.
                push(new Integer(readInt()));
            } else if (opcode == OP_FCONST) {
                // The 4-byte operand holds the raw IEEE 754 bits of the float, reinterpreted
                // rather than converted.
                push(new Float(Float.intBitsToFloat(readInt())));
            } else if (opcode == OP_STR) {
                push(readStr());
            } else if (opcode == OP_CALL) {
                int library_index = code[pc++]; // its a byte (-1 for a local call)
                // After the library byte come a 4-byte function index and a 4-byte argument count,
                // nine operand bytes in all; callFunc pops the arguments and, for a bytecode call,
                // moves pc into the callee.
                int func_index = readInt();
                int arg_count = readInt();
                callFunc(library_index, func_index, arg_count);
            } else if (opcode == OP_SETLOCAL) {
                // The 16-bit operand indexes the current frame's locals; SETLOCAL stores the
                // popped value there, and PUSHLOCAL pushes it while leaving it in the frame.
                int pos = readShort();
                frames[frameDepth][pos] = pop();
            } else if (opcode == OP_POP) {
                pop();
            } else if (opcode == OP_PUSHLOCAL) {
                int pos = readShort();
                push(frames[frameDepth][pos]);
            } else if (opcode == OP_DUP) {
                // The same reference is pushed twice, so an array or object on the stack is shared
                // by both entries.
                Object obj = pop();
                push(obj);
                push(obj);
            } else if (opcode == OP_RET) {
                // The result sits above the return address that callFunc pushed, so it is popped
                // first. The address restores the caller's pc, the result is pushed back for the
                // caller, and the callee's frame is dropped by lowering frameDepth.
                Object toret = pop();
                pc = ((Integer) pop()).intValue();
                push(toret);
                frameDepth--;
            } else if (opcode == OP_RETV) {
                // A void return expects the saved return address on top, with nothing left above
                // it by the function body.
                pc = ((Integer) pop()).intValue();
                frameDepth--;
            } else if (opcode == OP_COND_IF) {
                // Both offsets are relative to pc after the two operands are read: with pc at 100
                // afterwards, a true offset of 6 goes to 106 and a false offset of -20 goes to 80.
                int true_addr = readShort();
                int false_addr = readShort();
                int cond = ((Integer) pop()).intValue();
                if (cond != 0)
                    pc = pc + true_addr;
                else
                    pc = pc + false_addr;
            } else if (opcode == OP_JMP) {
                // The jump is unconditional and measured from pc just after its 16-bit operand.
                int addr = readShort();
                pc = pc + addr;
            } else if (opcode == OP_COND_JMP) {
                int addr = readShort();
                int cond = ((Integer) pop()).intValue();
                // A zero condition falls through to the next instruction.
                if (cond != 0)
                    pc = pc + addr;
            } else if (opcode == OP_NEW_ARRAY) {
                // The operand bytes are the array type, then a basic type for simple arrays or a
                // library and a class byte otherwise, then the depth; the sizes themselves come
                // from the stack.
                int array_type = code[pc++];
                int basic_type = -1;
                int libIndex = 0;
                int classIndex = 0;
                if (array_type == JccConst.TT_SIMPLE)
                    basic_type = code[pc++];
                else {
                    libIndex = code[pc++];
                    classIndex = code[pc++];
                }
                int depth = code[pc++];
                int sizes[] = new int[depth];
                // sizes[0] comes from the top of the stack, so the size pushed first lands in
                // sizes[depth - 1], which newNestedArray uses for the outermost level.
                for (int i = 0; i < depth; i++)
                    sizes[i] = ((Integer) pop()).intValue();
                Object arr[];
                // Simple arrays fill their leaves with "", a zero Float or a zero Integer by basic
                // type, the same defaults callFunc gives locals; other arrays start with null
                // leaves.
                if (array_type == JccConst.TT_SIMPLE) {
                    switch (basic_type) {
                        case JccConst.TS_STRING:
                            arr = newNestedArray(depth, sizes, "");
                            break;
                        case JccConst.TS_FLOAT:
                            arr = newNestedArray(depth, sizes, new Float(0));
                            break;
                        default:
                            arr = newNestedArray(depth, sizes, new Integer(0));
                    }
                } else
                    arr = newNestedArray(depth, sizes, null);

                push(arr);
            } else if (opcode == OP_ARRAY_LOAD) {
                // The stack holds the array and then the index, with the index on top.
                int ag_index = ((Integer) pop()).intValue();
                Object arr[] = (Object[]) pop();
                push(arr[ag_index]);
            } else if (opcode == OP_ARRAY_STORE) {
                // The stack holds the array, the value and then the index, with the index on top;
                // nothing is pushed back.
                int as_index = ((Integer) pop()).intValue();
                Object as_obj = pop();
                Object as_arr[] = (Object[]) pop();
                as_arr[as_index] = as_obj;
            } else if (opcode == OP_ARRAY_LEN) {
                Object arr[] = (Object[]) pop();
                push(new Integer(arr.length));
            } else if (opcode == OP_STRING_LEN) {
                String str = (String) pop();
                push(new Integer(str.length()));
            } else if (opcode == OP_NEW_OBJECT) {
                int libIndex = code[pc++]; // its a byte
                int classIndex = code[pc++]; // its a byte
                JccObject jobj = createObject(libIndex, classIndex);
                push(jobj);
            } else if (opcode == OP_INVOKE) {
                // The arguments sit above the target object, so they are popped in reverse into
                // args and the object is popped last.
                int func_index = readInt();
                int arg_count = readInt();
                Object args[] = new Object[arg_count];
                for (int i = arg_count - 1; i >= 0; i--)
                    args[i] = pop();
                JccObject jobj = (JccObject) pop();
                invoke(jobj, func_index, args);
            } else if (opcode >= OP_INT_TO_BOOL && opcode <= OP_STRING_TO_INT) { // type conversions
                convertOp(opcode);
            } else {
                // An unknown opcode is only reported; pc has already moved past its two bytes, so
                // execution goes on at the following byte.
                System.out.println("invalid opcode " + opcode);
            }
        }
    }

    /**
     * Builds depth levels of Object arrays, taking the outermost length from sizes[depth - 1] and
     * each lower level's length from the next lower index. With sizes {4, 3} and depth 2, the
     * result has 3 elements, each an array of 4 leaves. The same inner_object reference fills
     * every leaf. A depth of 0 throws ArrayIndexOutOfBoundsException, and a negative size throws
     * NegativeArraySizeException.
     */
    private Object[] newNestedArray(int depth, int sizes[], Object inner_object) {
        Object[] arr = new Object[sizes[depth - 1]];
        if (depth > 1) {
            for (int i = 0; i < sizes[depth - 1]; i++)
                arr[i] = newNestedArray(depth - 1, sizes, inner_object);
        } else {
            for (int i = 0; i < arr.length; i++)
                arr[i] = inner_object;
        }
        return arr;
    }

    /**
     * Byte, short, char and boolean values are all Integers on the stack. Most conversions
     * therefore narrow the int with a Java cast and push it as an Integer again, while conversions
     * that only widen push the value unchanged.
     */
    private void convertOp(int opcode) {
        if (opcode == OP_INT_TO_BOOL) {
            int val = ((Integer) pop()).intValue();
            if (val == 0)
                push(new Integer(0));
            else
                push(new Integer(1));
        } else if (opcode == OP_INT_TO_BYTE) {
            int i = ((Integer) pop()).intValue();
            // Keeps the low 8 bits as a signed value: 200 becomes -56.
            push(new Integer((byte) i));
        } else if (opcode == OP_INT_TO_CHAR) {
            int i = ((Integer) pop()).intValue();
            // Keeps the low 16 bits as an unsigned value: -1 becomes 65535.
            push(new Integer((char) i));
        } else if (opcode == OP_INT_TO_SHORT) {
            int i = ((Integer) pop()).intValue();
            // Keeps the low 16 bits as a signed value: 70000 becomes 4464.
            push(new Integer((short) i));

        } else if (opcode == OP_INT_TO_FLOAT) {
            int i = ((Integer) pop()).intValue();
            push(new Float(i));

        } else if (opcode == OP_INT_TO_STRING) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i).toString());

        } else if (opcode == OP_BOOL_TO_INT) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == OP_BOOL_TO_BYTE) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == OP_BOOL_TO_SHORT) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == OP_BOOL_TO_CHAR) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == OP_BOOL_TO_STRING) {
            int val = ((Integer) pop()).intValue();
            // Every nonzero value is printed as true.
            if (val == 0)
                push("false");
            else
                push("true");
        } else if (opcode == OP_CHAR_TO_INT) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == OP_CHAR_TO_BYTE) {
            int i = ((Integer) pop()).intValue();
            push(new Integer((byte) i));

        } else if (opcode == OP_CHAR_TO_SHORT) {
            int i = ((Integer) pop()).intValue();
            push(new Integer((short) i));

        } else if (opcode == OP_CHAR_TO_BOOL) {
            int val = ((Integer) pop()).intValue();
            if (val == 0)
                push(new Integer(0));
            else
                push(new Integer(1));

        } else if (opcode == OP_CHAR_TO_STRING) {
            // The int is cast to char first, so 65 becomes "A".
            push(String.valueOf((char) ((Integer) pop()).intValue()));
        } else if (opcode == OP_BYTE_TO_INT) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == OP_BYTE_TO_CHAR) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == OP_BYTE_TO_SHORT) {
            int i = ((Integer) pop()).intValue();
            push(new Integer((short) i));

        } else if (opcode == OP_BYTE_TO_BOOL) {
            int val = ((Integer) pop()).intValue();
            if (val == 0)
                push(new Integer(0));
            else
                push(new Integer(1));

        } else if (opcode == OP_BYTE_TO_STRING) {
            push(Integer.toString(((Integer) pop()).intValue()));
        } else if (opcode == OP_SHORT_TO_INT) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == OP_SHORT_TO_CHAR) {
            int i = ((Integer) pop()).intValue();
            push(new Integer((char) i));

        } else if (opcode == OP_SHORT_TO_BOOL) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == OP_SHORT_TO_BYTE) {
            int i = ((Integer) pop()).intValue();
            push(new Integer((byte) i));

        } else if (opcode == OP_SHORT_TO_FLOAT) {
            int i = ((Integer) pop()).intValue();
            push(new Float(i));

        } else if (opcode == OP_SHORT_TO_STRING) {
            push(Integer.toString(((Integer) pop()).intValue()));
        } else if (opcode == OP_FLOAT_TO_INT) {
            Float val = (Float) pop();
            // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; NaN becomes 0, and
            // out-of-range values clamp to the int limits.
            push(new Integer((int) val.floatValue()));

        } else if (opcode == OP_FLOAT_TO_STRING) {
            Float val = (Float) pop();
            push(val.toString());

        } else if (opcode == OP_STRING_TO_INT) {
            String val = (String) pop();
            // Text that is not a decimal integer throws NumberFormatException, which ends the run.
            push(new Integer(Integer.parseInt(val)));

        } else
            System.out.println("invalid cast opcode " + opcode);

    }

    /**
     * Prints a listing of the image to standard output: the library names between .imports and
     * .end, then each function through disasm_func. It reads the header as parse does but loads no
     * libraries and changes none of the interpreter's fields.
     */
    public void disasm()
            throws IOException {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(code));
        int import_count = stream.readInt();
        System.out.println(".imports");
        for (int i = 0; i < import_count; i++) {
            System.out.println("  " + stream.readUTF());
        }
        System.out.println(".end");
        System.out.println();

        int func_count = stream.readInt();
        for (int i = 0; i < func_count; i++) {
            // Java evaluates arguments left to right, so the name, offset and length are read in
            // file order.
            disasm_func(stream.readUTF(), stream.readInt(), stream.readInt());
        }
    }

    /**
     * Prints one function: its locals with their type codes, then one line per instruction up to
     * offset + length. The stream starts at offset, while count and then i track the same position
     * as an absolute index into code. Jump targets computed as i plus an offset therefore match
     * the pc values mainLoop would use.
     */
    public void disasm_func(String name, int offset, int length)
            throws IOException {
        System.out.println(".proc " + name);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(code, offset, code.length - offset));
        int count = offset;
        int local_count = stream.readInt();
        count += 4;
        System.out.println("  .locals");
        for (int i = 0; i < local_count; i++) {
            int type = stream.readInt();
            count += 4;
            String s = stream.readUTF();
            // Advances by the two-byte length prefix plus the name's bytes to stay in step with
            // the stream.
            count += (2 + s.getBytes().length);
            System.out.println("    " + s + " " + type);
        }
        System.out.println("  .endlocals");
        int ln = 0;
        Vector labels = new Vector();
        // i is advanced inside the body by the opcode and operand sizes
        for (int i = count; i < offset + length; ) {
            // A label line is printed only when i reaches a target that is already recorded, so
            // labels appear for forward jumps; a target behind the current instruction was passed
            // before it was recorded and gets no line.
            for (int j = 0; j < labels.size(); j++) {
                Object pair[] = (Object[]) labels.elementAt(j);
                if (((Integer) pair[0]).intValue() == i)
                    System.out.println(pair[1] + ":");
            }
            // The two increments cover the two-byte opcode read next.
            i++;
            i++;
            short opcode = stream.readShort();
            if (opcode == OP_INT_TO_STR)
                System.out.println(" INT_TO_STR");
            else if (opcode == OP_CONCAT_STR)
                System.out.println(" CONCAT_STR");
            else if (opcode == OP_CHAR_TO_STR)
                System.out.println(" CHAR_TO_STR");
            else if (opcode == OP_COND_OR)
                System.out.println(" COND_OR");
            else if (opcode == OP_COND_AND)
                System.out.println(" COND_AND");
            else if (opcode == OP_OR)
                System.out.println(" OR");
            else if (opcode == OP_AND)
                System.out.println(" AND");
            else if (opcode == OP_XOR)
                System.out.println(" XOR");
            else if (opcode == OP_EQ)
                System.out.println(" EQ");
            else if (opcode == OP_NEQ)
                System.out.println(" NEQ");
            else if (opcode == OP_LT)
                System.out.println(" LT");
            else if (opcode == OP_GT)
                System.out.println(" GT");
            else if (opcode == OP_LE)
                System.out.println(" LE");
            else if (opcode == OP_GE)
                System.out.println(" GE");
            else if (opcode == OP_ADD)
                System.out.println(" ADD");
            else if (opcode == OP_SUB)
                System.out.println(" SUB");
            else if (opcode == OP_MUL)
                System.out.println(" MUL");
            else if (opcode == OP_DIV)
                System.out.println(" DIV");
            else if (opcode == OP_MOD)
                System.out.println(" MOD");
            else if (opcode == OP_SHL)
                System.out.println(" SHL");
            else if (opcode == OP_SHR)
                System.out.println(" SHR");
            else if (opcode == OP_BIT_COMPL)
                System.out.println(" BIT_COMPL");
            else if (opcode == OP_NOT)
                System.out.println(" NOT");
            else if (opcode == OP_ICONST) {
                int val = stream.readInt();
                System.out.println(" ICONST " + val);
                i += 4;
            } else if (opcode == OP_STR) {
                String str = stream.readUTF();
                System.out.println(" STR " + str);
                // The position moves by the length prefix plus the string's bytes, in step with
                // what readUTF consumed.
                i += (2 + str.getBytes().length);
            } else if (opcode == OP_CALL) {
                int library_index = code[i++]; // its a byte
                // The library byte was taken directly from code at i, so the stream is moved past
                // it separately.
                stream.read();
                int func_index = stream.readInt();
                int arg_count = stream.readInt();
                // i has already passed the library byte, so only the two 4-byte operands remain,
                // nine operand bytes in all, as in mainLoop.
                i += 8;
                System.out.println(" CALL " + library_index + " " + func_index + " " + arg_count);
            } else if (opcode == OP_SETLOCAL) {
                System.out.println("SETLOCAL " + stream.readShort());
                i += 2;
            } else if (opcode == OP_POP)
                System.out.println("POP");
            else if (opcode == OP_PUSHLOCAL) {
                System.out.println("PUSHLOCAL " + stream.readShort());
                i += 2;
            } else if (opcode == OP_DUP)
                System.out.println("DUP");
            else if (opcode == OP_RET)
                System.out.println("RET");
            else if (opcode == OP_RETV)
                System.out.println("RETV");
            else if (opcode == OP_INT_TO_BOOL)
                System.out.println("INT_TO_BOOL");
            else if (opcode == OP_INT_TO_BYTE)
                System.out.println("INT_TO_BYTE");
            else if (opcode == OP_INT_TO_CHAR)
                System.out.println("INT_TO_CHAR");
            else if (opcode == OP_INT_TO_SHORT)
                System.out.println("INT_TO_SHORT");
            else if (opcode == OP_INT_TO_STRING)
                System.out.println("INT_TO_STRING");
            else if (opcode == OP_INT_TO_FLOAT)
                System.out.println("INT_TO_FLOAT");
            else if (opcode == OP_BOOL_TO_INT)
                System.out.println("BOOL_TO_INT");
            else if (opcode == OP_BOOL_TO_BYTE)
                System.out.println("BOOL_TO_BYTE");
            else if (opcode == OP_BOOL_TO_CHAR)
                System.out.println("BOOL_TO_CHAR");
            else if (opcode == OP_BOOL_TO_SHORT)
                System.out.println("BOOL_TO_SHORT");
            else if (opcode == OP_BOOL_TO_STRING)
                System.out.println("BOOL_TO_STRING");
            else if (opcode == OP_CHAR_TO_INT)
                System.out.println("CHAR_TO_INT");
            else if (opcode == OP_CHAR_TO_BYTE)
                System.out.println("CHAR_TO_BYTE");
            else if (opcode == OP_CHAR_TO_SHORT)
                System.out.println("CHAR_TO_SHORT");
            else if (opcode == OP_CHAR_TO_BOOL)
                System.out.println("CHAR_TO_BOOL");
            else if (opcode == OP_CHAR_TO_STRING)
                System.out.println("CHAR_TO_STRING");
            else if (opcode == OP_BYTE_TO_INT)
                System.out.println("BYTE_TO_INT");
            else if (opcode == OP_BYTE_TO_CHAR)
                System.out.println("BYTE_TO_CHAR");
            else if (opcode == OP_BYTE_TO_SHORT)
                System.out.println("BYTE_TO_SHORT");
            else if (opcode == OP_BYTE_TO_BOOL)
                System.out.println("BYTE_TO_BOOL");
            else if (opcode == OP_BYTE_TO_STRING)
                System.out.println("BYTE_TO_STRING");
            else if (opcode == OP_SHORT_TO_INT)
                System.out.println("SHORT_TO_INT");
            else if (opcode == OP_SHORT_TO_CHAR)
                System.out.println("SHORT_TO_CHAR");
            else if (opcode == OP_SHORT_TO_BOOL)
                System.out.println("SHORT_TO_BOOL");
            else if (opcode == OP_SHORT_TO_BYTE)
                System.out.println("SHORT_TO_BYTE");
            else if (opcode == OP_SHORT_TO_STRING)
                System.out.println("SHORT_TO_STRING");
            else if (opcode == OP_SHORT_TO_FLOAT)
                System.out.println("SHORT_TO_FLOAT");
            else if (opcode == OP_FLOAT_TO_INT)
                System.out.println("FLOAT_TO_INT");
            else if (opcode == OP_FLOAT_TO_STRING)
                System.out.println("FLOAT_TO_STRING");
            else if (opcode == OP_STRING_TO_INT)
                System.out.println("STRING_TO_INT");

            else if (opcode == OP_COND_IF) {
                short next1 = stream.readShort();
                String next1Label = "label" + (ln++);
                i += 2;
                short next2 = stream.readShort();
                String next2Label = "label" + (ln++);
                i += 2;
                // Offsets apply after both operands are read, as in mainLoop, so i already points
                // past them; each jump gets a new label name even when its target already has one.
                Object[] pair1 = {new Integer(i + next1), next1Label};
                Object[] pair2 = {new Integer(i + next2), next2Label};
                labels.addElement(pair1);
                labels.addElement(pair2);
                System.out.println("COND_IF " + pair1[1] + " " + pair2[1]);


            } else if (opcode == OP_JMP) {
                short next1 = stream.readShort();
                String next1Label = "label" + (ln++);
                i += 2;
                Object[] pair1 = {new Integer(i + next1), next1Label};
                labels.addElement(pair1);
                System.out.println("JMP " + pair1[1]);

            } else if (opcode == OP_COND_JMP) {
                short next1 = stream.readShort();
                String next1Label = "label" + (ln++);
                i += 2;
                Object[] pair1 = {new Integer(i + next1), next1Label};
                labels.addElement(pair1);
                System.out.println("COND_JMP " + pair1[1]);
            } else if (opcode == OP_NEW_ARRAY) {
                int array_type = stream.readByte();
                String type = " " + stream.readByte(); // the basic type, or the library index
                if (array_type != JccConst.TT_SIMPLE)
                    type += " " + stream.readByte(); // and the class index
                System.out.println("NEW_ARRAY " + array_type + type + " " + stream.readByte());
                // Three operand bytes for simple arrays and four otherwise, matching the reads
                // above.
                i += array_type == JccConst.TT_SIMPLE ? 3 : 4;
            } else if (opcode == OP_ARRAY_LOAD)
                System.out.println("ARRAY_LOAD");
            else if (opcode == OP_ARRAY_STORE)
                System.out.println("ARRAY_STORE");
            else if (opcode == OP_ARRAY_LEN)
                System.out.println("ARRAY_LEN");
            else if (opcode == OP_STRING_LEN)
                System.out.println("STRING_LEN");
            else if (opcode == OP_NEW_OBJECT) {
                System.out.println("NEW_OBJECT " + stream.readByte() + " " + stream.readByte());
                i += 2;
            } else if (opcode == OP_INVOKE) {
                // The function index and the argument count take 4 bytes each.
                System.out.println("INVOKE " + stream.readInt() + " " + stream.readInt());
                i += 8;
            } else if (opcode == OP_FCONST) {
                System.out.println(" FCONST " + Float.intBitsToFloat(stream.readInt()));
                i += 4;
            } else if (opcode == OP_FADD)
                System.out.println(" FADD");
            else if (opcode == OP_FDIV)
                System.out.println(" FDIV");
            else if (opcode == OP_FSUB)
                System.out.println(" FSUB");
            else if (opcode == OP_FMUL)
                System.out.println(" FMUL");
            else if (opcode == OP_FEQ)
                System.out.println(" FEQ");
            else if (opcode == OP_FNEQ)
                System.out.println(" FNEQ");
            else if (opcode == OP_FLT)
                System.out.println(" FLT");
            else if (opcode == OP_FGT)
                System.out.println(" FGT");
            else if (opcode == OP_FLE)
                System.out.println(" FLE");
            else if (opcode == OP_FGE)
                System.out.println(" FGE");
            else
                System.out.println("INVALID OPCODE " + opcode);

        }
        System.out.println(".endp");
        System.out.println();
    }
}
