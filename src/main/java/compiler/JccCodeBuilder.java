/*
 * Emits bytecode one block at a time into a byte buffer. startblock resets the buffer, the emit
 * methods append big-endian opcodes and operands while counting position, and endblock copies the
 * bytes into code. Values that are not known while emitting are queued with postWrite at a
 * recorded offset and are patched into code when endblock runs postWriteFlush. endheader keeps the
 * buffer's bytes as header instead.
 */
package compiler;

import common.JccFunction;
import common.JccVar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import runtime.JccRuntimeConst;

public class JccCodeBuilder implements JccRuntimeConst
{
	public ByteArrayOutputStream buffer;
	public byte[] code;
	public byte[] header;
	/**
	 * Number of bytes emitted since the last startblock or endblock; callers record it to get a
	 * patch offset for postWrite.
	 */
	public int position;
	public Vector pendingWrites;
	
	public JccCodeBuilder()
	{
		pendingWrites = new Vector();
	}
	
	/**
	 * Must be called before any emit method, because buffer starts out null.
	 */
	public void startblock()   { position = 0; buffer = new ByteArrayOutputStream(); }
	
	public void postWriteFlush() // patches deferred values into the code block
	{	
		for (Enumeration x = pendingWrites.elements() ; x.hasMoreElements();	)
		{		
			Object[] q = (Object[])x.nextElement();			
			int pos = ((Integer)q[0]).intValue();
			// Integer values write four bytes, Short values two and Byte values one, all high byte
			// first; values of any other type are skipped.
			if (q[1] instanceof Integer)
			{
				int d  = ((Integer)q[1]).intValue();
				code[pos + 0] = (byte)((d>>24) & 0x000000FF);
				code[pos + 1] = (byte)((d>>16) & 0x000000FF);
				code[pos + 2] = (byte)((d>> 8) & 0x000000FF);
				code[pos + 3] = (byte)((d>> 0) & 0x000000FF);
			}
			else if (q[1] instanceof Short)
			{
				short d  = ((Short)q[1]).shortValue();	
				code[pos + 0] = (byte)((d>> 8) & 0x000000FF);
				code[pos + 1] = (byte)((d>> 0) & 0x000000FF);
			}		
			else if (q[1] instanceof Byte)
			{
				byte d  = ((Byte)q[1]).byteValue();
				code[pos + 0] = d;
			}
		}
		pendingWrites.removeAllElements();
	}
	
	/**
	 * pos must leave room for the value's width; for example, an Integer queued at offset 10 fills
	 * bytes 10 to 13.
	 */
	public void postWrite(int pos, Object obj)
	{	
		Object[] q = new Object[2];
		q[0] = new Integer(pos);
		q[1] = obj;
		pendingWrites.addElement(q);
	}
	
	/**
	 * code must be taken from the buffer before postWriteFlush runs, because the flush writes into
	 * code.
	 */
	public void endblock() throws IOException  {  position = 0; code = buffer.toByteArray(); postWriteFlush();  buffer.close(); buffer = new ByteArrayOutputStream(); }
	/**
	 * The closed buffer is not replaced here, so startblock must run before anything else is
	 * emitted.
	 */
	public void endheader() throws IOException  {  header = buffer.toByteArray();  buffer.close();  }	
	/**
	 * Object types have a simple code of -1, so they write four bytes of 0xFF.
	 */
	public void vardef(JccVar v) throws IOException { dataInt(v.type.simple); dataStr(v.name);} // iType
	/**
	 * Opcodes take two bytes; for example, 0x0102 writes 0x01 and then 0x02.
	 */
	public void opcode(int op) throws IOException { buffer.write((op>>8) & 0x000000FF);buffer.write(op & 0x000000FF); position+=2; }
	public void data(int d) throws IOException  { buffer.write(d); position++; }	
	public void dataInt(int d) throws IOException  { data((d>>24) & 0x000000FF); data((d>>16) & 0x000000FF);  data((d>>8) & 0x000000FF); data(d & 0x000000FF); }
	/**
	 * The length prefix counts bytes in the platform default charset, not characters.
	 */
	public void dataStr(String s) throws IOException  { byte[] bStr = s.getBytes(); dataShort((short)bStr.length); for (int i=0;i<bStr.length;i++) data(bStr[i]); }
	public void dataShort(short d) throws IOException  { data((d>>8) & 0x000000FF); data(d & 0x000000FF); }
	
	public void oper(int iOper) throws IOException { opcode(iOper); }	

	public void iconst(int iConst) throws IOException { opcode(OP_ICONST); dataInt(iConst); }
	public void ldc(String sConst) throws IOException { opcode(OP_STR); dataStr(sConst); }
	/**
	 * Layout is the opcode, a one-byte library index, a four-byte function index and a four-byte
	 * argument count; an iLib of -1 for program functions is written as the byte 0xFF.
	 */
	public void call(JccFunction f) throws IOException { opcode(OP_CALL); data((byte)f.iLib); dataInt(f.iFunc); dataInt(f.args.length); }
	
	public void pop() throws IOException { opcode(OP_POP); }
	/**
	 * The slot is iNum cast to two bytes.
	 */
	public void setlocal(JccVar v) throws IOException { opcode(OP_SETLOCAL); dataShort((short)v.iNum); }
	public void pushlocal(JccVar v) throws IOException { opcode(OP_PUSHLOCAL); dataShort((short)v.iNum); }

}
