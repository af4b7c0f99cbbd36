package compiler;

import common.JccFunction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class JccExeBuilder
{
	public ByteArrayOutputStream bytes;
	public DataOutputStream out;
	public byte[] result;
	
	public JccExeBuilder()
	{
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}
	
	/**
	 * Layout: string count, then each string; function count, then each name, code offset and code
	 * length; then all code blocks in the same order. Strings and names are in writeUTF's form
	 * (byte count, then the bytes), which the VM reads with readUTF. Offsets are absolute file
	 * positions.
	 */
	public void write(String[] data, JccFunction[] code) throws IOException
	{
		// Per function: [0] is the header position of the offset placeholder, [1] is where its
		// code starts.
		int[][] offTbl = new int[code.length][2];		
		int iFilePos = 0;
		
		out.writeInt(data.length);iFilePos+=4;
		for (int i=0;i<data.length;i++)
		{
			out.writeUTF(data[i]);iFilePos=out.size();
		}

		out.writeInt(code.length);iFilePos+=4;
		for (int i=0,pos=0;i<code.length;i++)
		{
			String sName = code[i].name;
			out.writeUTF(sName);iFilePos=out.size();
			
			// For example, one string "ab" and one function "f": placeholder at 15, length at 19,
			// code starting at 23.
			out.writeInt(0);offTbl[pos][0] = iFilePos;iFilePos+=4; // code offset, patched below
			out.writeInt(code[i].code.length);iFilePos+=4;
			pos++;
		}
		
		for (int i=0,pos=0;i<code.length;i++)
		{
			offTbl[pos][1] = iFilePos;
			byte bt[] = code[i].code;
			out.write(bt);
			iFilePos+=bt.length;
			pos++;						
		}
		
		result = bytes.toByteArray();		
		out.close();
		
		// Overwrites each zero placeholder with the code start, high byte first.
		for (int i=0;i<offTbl.length;i++)
		{			
			result[offTbl[i][0] + 0] = (byte)((offTbl[i][1]>>24) & 0xFF);
			result[offTbl[i][0] + 1] = (byte)((offTbl[i][1]>>16) & 0xFF);
			result[offTbl[i][0] + 2] = (byte)((offTbl[i][1]>>8) & 0xFF);
			result[offTbl[i][0] + 3] = (byte)((offTbl[i][1]>>0) & 0xFF);
		}		
	}

	
}
