package runtime;

import common.JccObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import library.BaseLibrary;

public class JccVM
        implements JccRuntimeConst {
    public byte[] code;
    public int[] funcOffsets; // offsets of functions in code
    public int[] funcLengths; // lengths of functions in code
    public int pc;
    public Object stack[] = new Object[128];
    public int sp;
    public Object frames[][] = new java.lang.Object[128][];
    public int frameDepth;
    public BaseLibrary libraries[];
    public Hashtable funcIndexByName;
    public String funcNames[];
    public boolean running;

    public JccVM(byte code[]) {
        this.code = code;
    }

    public void parse()
            throws IOException {
        java.io.DataInputStream stream = new DataInputStream(new ByteArrayInputStream(code));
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
            funcIndexByName.put(name, new Integer(i));
            funcNames[i] = name;
            funcOffsets[i] = stream.readInt();
            funcLengths[i] = stream.readInt();
        }

        stream.close();
    }

    public void push(Object value) {
        stack[++sp] = value;
    }

    public Object pop() {
        Object val = stack[sp];
        stack[sp] = null;
        sp--;
        return val;
    }

    public void startProgram(String name) {
        pc = -1; // main function must return to -1
        sp = -1;
        frameDepth = -1;
        int func_index = ((Integer) funcIndexByName.get(name)).intValue();
        callFunc(-1, func_index, 0);
        running = true;
        mainLoop();
    }

    public void stop() {
        running = false;
    }

    public void callFunc(int library_index, int func_index, int arg_count) {
        Object args[] = new java.lang.Object[arg_count];
        for (int i = arg_count - 1; i >= 0; i--)
            args[i] = pop();
        if (library_index == -1) // it's a BC function
        {
            int offset = funcOffsets[func_index];
            push(new Integer(pc));
            pc = offset;
            int local_count = readInt();
            frames[++frameDepth] = new Object[local_count];
            for (int i = 0; i < local_count; i++) {
                int type = readInt();
                readStr();
                if (i < arg_count)
                    frames[frameDepth][i] = args[i];
                else {
                    if (type == 22) // string local
                        frames[frameDepth][i] = new String("");
                    else if (type == 26) // float local
                        frames[frameDepth][i] = new Float(0);
                    else
                        frames[frameDepth][i] = new Integer(0);
                }
            }
        } else {
            try {
                Object result = libraries[library_index].callFunction(func_index, args);
                if (!(result instanceof JccVoid))
                    push(result);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex.toString());
            }
        }
    }

    public final JccObject createObject(int library_index, int class_index) {
        return libraries[library_index].createObject(class_index);
    }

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

    public int readInt() {
        int a = (code[pc++] & 255) << 24;
        int b = (code[pc++] & 255) << 16;
        int c = (code[pc++] & 255) << 8;
        int d = (code[pc++] & 255);
        return a | b | c | d;
    }

    public int readShort() {
        short a = (short) (code[pc++] << 8);
        short b = (short) (code[pc++] & 255);
        return a | b;
    }

    public String readStr() {
        int len = readShort();
        byte b[] = new byte[len];
        for (int i = 0; i < len; i++)
            b[i] = code[pc++];
        return new String(b);
    }

    public void mainLoop() {
        while ((pc != -1) && running) {
            int opcode = code[pc++] << 8 | code[pc++];
            if (opcode == 1) { // INT_TO_STR
                Integer val = (Integer) pop();
                push(val.toString());
            } else if (opcode == 3) { // char to string
                Integer val = (Integer) pop();
                char c = (char) val.intValue();
                push("" + c);
            } else if (opcode == 2) { // CONCAT_STR
                String val2 = (String) pop();
                String val1 = (String) pop();
                push(val1 + val2);
            } else if (opcode == 4) { // COND_OR
                Integer val2 = (Integer) pop();
                Integer val1 = (Integer) pop();
                boolean result = (val1.intValue() != 0) || (val2.intValue() != 0);
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == 5) { // COND_AND
                Integer val2 = (Integer) pop();
                Integer val1 = (Integer) pop();
                boolean result = (val1.intValue() != 0) && (val2.intValue() != 0);
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == 6) { // OR
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 | val2));
            } else if (opcode == 8) { // AND
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 & val2));
            } else if (opcode == 7) { // XOR
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 ^ val2));
            } else if (opcode == 20) { // shift left
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 << val2));
            } else if (opcode == 21) { // shift right
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 >> val2));
            } else if (opcode == 9) { // EQ
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 == val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == 10) { // NEQ
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 != val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == 11) { // LT
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 < val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == 12) { // GT
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 > val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == 13) { // LE
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 <= val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == 14) { // GE
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();

                boolean result = val1 >= val2;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == 15) { // ADD
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 + val2));

            } else if (opcode == 16) { // SUB
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 - val2));

            } else if (opcode == 17) { // MUL
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 * val2));

            } else if (opcode == 18) { // DIV
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 / val2));

            } else if (opcode == 19) { // MOD
                int val2 = ((Integer) pop()).intValue();
                int val1 = ((Integer) pop()).intValue();
                push(new Integer(val1 % val2));


            } else if (opcode == 22) { // BIT_COMPL
                int val = ((Integer) pop()).intValue();
                push(new Integer(~val));

            } else if (opcode == 23) { // NOT
                int val = ((Integer) pop()).intValue();
                boolean result = val == 0;
                if (result)
                    push(new Integer(1));
                else
                    push(new Integer(0));
            } else if (opcode == 75) { // float add
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Float(val1 + val2));

            } else if (opcode == 77) { // float sub
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Float(val1 - val2));

            } else if (opcode == 76) { // float div
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Float(val1 / val2));

            } else if (opcode == 78) { // float mul
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Float(val1 * val2));

            } else if (opcode == 79) { // FEQ
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 == val2) ? 1 : 0));

            } else if (opcode == 80) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 != val2) ? 1 : 0));

            } else if (opcode == 82) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 > val2) ? 1 : 0));

            } else if (opcode == 81) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 < val2) ? 1 : 0));

            } else if (opcode == 84) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 >= val2) ? 1 : 0));

            } else if (opcode == 83) {
                float val2 = ((Float) pop()).floatValue();
                float val1 = ((Float) pop()).floatValue();
                push(new Integer((val1 <= val2) ? 1 : 0));

            } else if (opcode == 24) { // ICONST
                int i = readInt();
                Integer val = new Integer(i);
                push(val);
            } else if (opcode == 74) { // float constant
                int i = readInt();
                Float val = new Float(Float.intBitsToFloat(i));
                push(val);
            } else if (opcode == 25) { // STR
                String str = readStr();
                push(new String(str));
            } else if (opcode == 26) { // CALL
                int library_index = code[pc++]; // its a byte (-1 for a local call)
                int func_index = readInt();
                int arg_count = readInt();
                callFunc(library_index, func_index, arg_count);
            } else if (opcode == 27) { // SETLOCAL
                int pos = readShort();
                frames[frameDepth][pos] = pop();
            } else if (opcode == 28) { // POP
                pop();
            } else if (opcode == 29) { // PUSHLOCAL
                int pos = readShort();
                push(frames[frameDepth][pos]);
            } else if (opcode == 30) { // duplicate top of stack
                Object obj = pop();
                push(obj);
                push(obj);
            } else if (opcode == 31) { // RET
                Object toret = pop();
                pc = ((Integer) pop()).intValue();
                push(toret);
                frameDepth--;
            } else if (opcode == 32) { // RETV
                pc = ((Integer) pop()).intValue();
                frameDepth--;
            } else if (opcode == 63) { // COND_IF
                int true_addr = readShort();
                int false_addr = readShort();
                int cond = ((Integer) pop()).intValue();
                if (cond != 0)
                    pc = pc + true_addr;
                else
                    pc = pc + false_addr;
            } else if (opcode == 65) { // JMP
                int addr = readShort();
                pc = pc + addr;
            } else if (opcode == 66) { // COND_JMP
                int addr = readShort();
                int cond = ((Integer) pop()).intValue();
                if (cond != 0)
                    pc = pc + addr;
            } else if (opcode == 67) { // new array
                int array_type = code[pc++];
                int basic_type = -1;
                int libIndex = 0;
                int classIndex = 0;
                if (array_type == 1)
                    basic_type = code[pc++];
                else {
                    libIndex = code[pc++];
                    classIndex = code[pc++];
                }
                int depth = code[pc++];
                int sizes[] = new int[depth];
                for (int i = 0; i < depth; i++)
                    sizes[i] = ((Integer) pop()).intValue();
                Object arr[];
                if (array_type == 1) {
                    switch (basic_type) {
                        case 22:
                            arr = newNestedArray(depth, sizes, "");
                            break;
                        case 26:
                            arr = newNestedArray(depth, sizes, new Float(0));
                            break;
                        default:
                            arr = newNestedArray(depth, sizes, new Integer(0));
                    }
                } else
                    arr = newNestedArray(depth, sizes, null);

                push(arr);
            } else if (opcode == 68) { // array get
                int ag_index = ((Integer) pop()).intValue();
                Object arr[] = (Object[]) pop();
                push(arr[ag_index]);
            } else if (opcode == 69) { // array set
                int as_index = ((Integer) pop()).intValue();
                Object as_obj = pop();
                Object as_arr[] = (Object[]) pop();
                as_arr[as_index] = as_obj;
            } else if (opcode == 70) { // array length
                Object arr[] = (Object[]) pop();
                push(new Integer(arr.length));
            } else if (opcode == 71) { // string length
                String str = (String) pop();
                push(new Integer(str.length()));
            } else if (opcode == 72) { // new object
                int C_libIndex = code[pc++]; // its a byte
                int C_classIndex = code[pc++]; // its a byte
                JccObject jobj = createObject(C_libIndex, C_classIndex);
                push(jobj);
            } else if (opcode == 73) { // method invocation
                int func_index = readInt();
                int arg_count = readInt();
                Object args[] = new Object[arg_count];
                for (int i = arg_count - 1; i >= 0; i--)
                    args[i] = pop();
                JccObject jobj = (JccObject) pop();
                invoke(jobj, func_index, args);
            } else if (opcode >= 33 && opcode <= 62) { // type conversions
                convertOp(opcode);
            } else {
                System.out.println("invalid opcode " + opcode);
            }
        }
    }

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

    private void convertOp(int opcode) {
        if (opcode == 33) { // INT_TO_BOOL
            int val = ((Integer) pop()).intValue();
            if (val == 0)
                push(new Integer(0));
            else
                push(new Integer(1));
        } else if (opcode == 34) { // INT_TO_BYTE
            int i = ((Integer) pop()).intValue();
            push(new Integer((byte) i));
        } else if (opcode == 35) { // INT_TO_CHAR
            int i = ((Integer) pop()).intValue();
            push(new Integer((char) i));
        } else if (opcode == 36) {
            int i = ((Integer) pop()).intValue();
            push(new Integer((short) i));

        } else if (opcode == 38) {
            int i = ((Integer) pop()).intValue();
            push(new Float(i));

        } else if (opcode == 37) { // INT_TO_STRING
            int i = ((Integer) pop()).intValue();
            push(new Integer(i).toString());

        } else if (opcode == 39) { // BOOL_TO_INT
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == 40) { // BOOL_TO_BYTE
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == 42) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == 41) { // BOOL_TO_CHAR
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == 43) { // BOOL_TO_STRING
            int val = ((Integer) pop()).intValue();
            if (val == 0)
                push("false");
            else
                push("true");
        } else if (opcode == 44) { // CHAR_TO_INT
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == 45) { // CHAR_TO_BYTE
            int i = ((Integer) pop()).intValue();
            push(new Integer((byte) i));

        } else if (opcode == 46) {
            int i = ((Integer) pop()).intValue();
            push(new Integer((short) i));

        } else if (opcode == 47) { // CHAR_TO_BOOL
            int val = ((Integer) pop()).intValue();
            if (val == 0)
                push(new Integer(0));
            else
                push(new Integer(1));

        } else if (opcode == 48) { // CHAR_TO_STRING
            push(String.valueOf((char) ((Integer) pop()).intValue()));
        } else if (opcode == 49) { // BYTE_TO_INT
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == 50) { // BYTE_TO_CHAR
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == 51) {
            int i = ((Integer) pop()).intValue();
            push(new Integer((short) i));

        } else if (opcode == 52) { // BYTE_TO_BOOL
            int val = ((Integer) pop()).intValue();
            if (val == 0)
                push(new Integer(0));
            else
                push(new Integer(1));

        } else if (opcode == 53) { // BYTE_TO_STRING
            push(Integer.toString(((Integer) pop()).intValue()));
        } else if (opcode == 54) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == 55) {
            int i = ((Integer) pop()).intValue();
            push(new Integer((char) i));

        } else if (opcode == 56) {
            int i = ((Integer) pop()).intValue();
            push(new Integer(i));

        } else if (opcode == 57) {
            int i = ((Integer) pop()).intValue();
            push(new Integer((byte) i));

        } else if (opcode == 59) {
            int i = ((Integer) pop()).intValue();
            push(new Float(i));

        } else if (opcode == 58) {
            push(Integer.toString(((Integer) pop()).intValue()));
        } else if (opcode == 60) { // float to int
            Float val = (Float) pop();
            push(new Integer((int) val.floatValue()));

        } else if (opcode == 61) { // float to string
            Float val = (Float) pop();
            push(val.toString());

        } else if (opcode == 62) { // STRING_TO_INT
            String val = (String) pop();
            push(new Integer(Integer.parseInt(val)));

        } else
            System.out.println("invalid cast opcode " + opcode);

    }

    public void disasm()
            throws IOException {
        java.io.DataInputStream stream = new DataInputStream(new ByteArrayInputStream(code));
        int import_count = stream.readInt();
        System.out.println(".imports");
        for (int i = 0; i < import_count; i++) {
            System.out.println("  " + stream.readUTF());
        }
        System.out.println(".end");
        System.out.println();

        int func_count = stream.readInt();
        for (int i = 0; i < func_count; i++) {
            disasm_func(stream.readUTF(), stream.readInt(), stream.readInt());
        }
    }

    public void disasm_func(String name, int offset, int length)
            throws IOException {
        System.out.println(".proc " + name);
        java.io.DataInputStream stream = new DataInputStream(new ByteArrayInputStream(code, offset, code.length - offset));
        int count = offset;
        int local_count = stream.readInt();
        count += 4;
        System.out.println("  .locals");
        for (int i = 0; i < local_count; i++) {
            int type = stream.readInt();
            count += 4;
            String s = stream.readUTF();
            count += (2 + s.getBytes().length);
            System.out.println("    " + s + " " + type);
        }
        System.out.println("  .endlocals");
        int ln = 0;
        Vector labels = new Vector();
        // i is advanced inside the body by the opcode and operand sizes
        for (int i = count; i < offset + length; ) {
            for (int j = 0; j < labels.size(); j++) {
                Object pair[] = (Object[]) labels.elementAt(j);
                if (((Integer) pair[0]).intValue() == i)
                    System.out.println(pair[1] + ":");
            }
            i++;
            i++;
            short opcode = stream.readShort();
            if (opcode == 1)
                System.out.println(" INT_TO_STR");
            else if (opcode == 2)
                System.out.println(" CONCAT_STR");
            else if (opcode == 3)
                System.out.println(" CHAR_TO_STR");
            else if (opcode == 4)
                System.out.println(" COND_OR");
            else if (opcode == 5)
                System.out.println(" COND_AND");
            else if (opcode == 6)
                System.out.println(" OR");
            else if (opcode == 8)
                System.out.println(" AND");
            else if (opcode == 7)
                System.out.println(" XOR");
            else if (opcode == 9)
                System.out.println(" EQ");
            else if (opcode == 10)
                System.out.println(" NEQ");
            else if (opcode == 11)
                System.out.println(" LT");
            else if (opcode == 12)
                System.out.println(" GT");
            else if (opcode == 13)
                System.out.println(" LE");
            else if (opcode == 14)
                System.out.println(" GE");
            else if (opcode == 15)
                System.out.println(" ADD");
            else if (opcode == 16)
                System.out.println(" SUB");
            else if (opcode == 17)
                System.out.println(" MUL");
            else if (opcode == 18)
                System.out.println(" DIV");
            else if (opcode == 19)
                System.out.println(" MOD");
            else if (opcode == 20)
                System.out.println(" SHL");
            else if (opcode == 21)
                System.out.println(" SHR");
            else if (opcode == 22)
                System.out.println(" BIT_COMPL");
            else if (opcode == 23)
                System.out.println(" NOT");
            else if (opcode == 24) {
                int val = stream.readInt();
                System.out.println(" ICONST " + val);
                i += 4;
            } else if (opcode == 25) {
                String str = stream.readUTF();
                System.out.println(" STR " + str);
                i += (2 + str.getBytes().length);
            } else if (opcode == 26) {
                int library_index = (int) code[i++]; // its a byte
                stream.read();
                int func_index = stream.readInt();
                int arg_count = stream.readInt();
                i += 8;
                System.out.println(" CALL " + library_index + " " + func_index + " " + arg_count);
            } else if (opcode == 27) {
                System.out.println("SETLOCAL " + stream.readShort());
                i += 2;
            } else if (opcode == 28)
                System.out.println("POP");
            else if (opcode == 29) {
                System.out.println("PUSHLOCAL " + stream.readShort());
                i += 2;
            } else if (opcode == 30)
                System.out.println("DUP");
            else if (opcode == 31)
                System.out.println("RET");
            else if (opcode == 32)
                System.out.println("RETV");
            else if (opcode == 33)
                System.out.println("INT_TO_BOOL");
            else if (opcode == 34)
                System.out.println("INT_TO_BYTE");
            else if (opcode == 35)
                System.out.println("INT_TO_CHAR");
            else if (opcode == 36)
                System.out.println("INT_TO_SHORT");
            else if (opcode == 37)
                System.out.println("INT_TO_STRING");
            else if (opcode == 38)
                System.out.println("INT_TO_FLOAT");
            else if (opcode == 39)
                System.out.println("BOOL_TO_INT");
            else if (opcode == 40)
                System.out.println("BOOL_TO_BYTE");
            else if (opcode == 41)
                System.out.println("BOOL_TO_CHAR");
            else if (opcode == 42)
                System.out.println("BOOL_TO_SHORT");
            else if (opcode == 43)
                System.out.println("BOOL_TO_STRING");
            else if (opcode == 44)
                System.out.println("CHAR_TO_INT");
            else if (opcode == 45)
                System.out.println("CHAR_TO_BYTE");
            else if (opcode == 46)
                System.out.println("CHAR_TO_SHORT");
            else if (opcode == 47)
                System.out.println("CHAR_TO_BOOL");
            else if (opcode == 48)
                System.out.println("CHAR_TO_STRING");
            else if (opcode == 49)
                System.out.println("BYTE_TO_INT");
            else if (opcode == 50)
                System.out.println("BYTE_TO_CHAR");
            else if (opcode == 51)
                System.out.println("BYTE_TO_SHORT");
            else if (opcode == 52)
                System.out.println("BYTE_TO_BOOL");
            else if (opcode == 53)
                System.out.println("BYTE_TO_STRING");
            else if (opcode == 54)
                System.out.println("SHORT_TO_INT");
            else if (opcode == 55)
                System.out.println("SHORT_TO_CHAR");
            else if (opcode == 56)
                System.out.println("SHORT_TO_BOOL");
            else if (opcode == 57)
                System.out.println("SHORT_TO_BYTE");
            else if (opcode == 58)
                System.out.println("SHORT_TO_STRING");
            else if (opcode == 59)
                System.out.println("SHORT_TO_FLOAT");
            else if (opcode == 60)
                System.out.println("FLOAT_TO_INT");
            else if (opcode == 61)
                System.out.println("FLOAT_TO_STRING");
            else if (opcode == 62)
                System.out.println("STRING_TO_INT");

            else if (opcode == 63) {
                short next1 = stream.readShort();
                String next1Label = "label" + (ln++);
                i += 2;
                short next2 = stream.readShort();
                String next2Label = "label" + (ln++);
                i += 2;
                Object[] pair1 = {new Integer(i + next1), next1Label};
                Object[] pair2 = {new Integer(i + next2), next2Label};
                labels.addElement(pair1);
                labels.addElement(pair2);
                System.out.println("COND_IF " + pair1[1] + " " + pair2[1]);


            } else if (opcode == 65) {
                short next1 = stream.readShort();
                String next1Label = "label" + (ln++);
                i += 2;
                Object[] pair1 = {new Integer(i + next1), next1Label};
                labels.addElement(pair1);
                System.out.println("JMP " + pair1[1]);

            } else if (opcode == 66) {
                short next1 = stream.readShort();
                String next1Label = "label" + (ln++);
                i += 2;
                Object[] pair1 = {new Integer(i + next1), next1Label};
                labels.addElement(pair1);
                System.out.println("COND_JMP " + pair1[1]);
            } else if (opcode == 67) {
                int array_type = stream.readByte();
                String type = " " + stream.readByte(); // the basic type, or the library index
                if (array_type != 1)
                    type += " " + stream.readByte(); // and the class index
                System.out.println("NEW_ARRAY " + array_type + type + " " + stream.readByte());
                i += array_type == 1 ? 3 : 4;
            } else if (opcode == 68)
                System.out.println("ARRAY_LOAD");
            else if (opcode == 69)
                System.out.println("ARRAY_STORE");
            else if (opcode == 70)
                System.out.println("ARRAY_LEN");
            else if (opcode == 71)
                System.out.println("STRING_LEN");
            else if (opcode == 72) {
                System.out.println("NEW_OBJECT " + stream.readByte() + " " + stream.readByte());
                i += 2;
            } else if (opcode == 73) {
                System.out.println("INVOKE " + stream.readInt() + " " + stream.readInt());
                i += 8;
            } else if (opcode == 74) {
                System.out.println(" FCONST " + Float.intBitsToFloat(stream.readInt()));
                i += 4;
            } else if (opcode == 75)
                System.out.println(" FADD");
            else if (opcode == 76)
                System.out.println(" FDIV");
            else if (opcode == 77)
                System.out.println(" FSUB");
            else if (opcode == 78)
                System.out.println(" FMUL");
            else if (opcode == 79)
                System.out.println(" FEQ");
            else if (opcode == 80)
                System.out.println(" FNEQ");
            else if (opcode == 81)
                System.out.println(" FLT");
            else if (opcode == 82)
                System.out.println(" FGT");
            else if (opcode == 83)
                System.out.println(" FLE");
            else if (opcode == 84)
                System.out.println(" FGE");
            else
                System.out.println("INVALID OPCODE " + opcode);

        }
        System.out.println(".endp");
        System.out.println();
    }
}
