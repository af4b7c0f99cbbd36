package library;

import common.JccFunction;
import common.JccObject;
import common.JccType;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import runtime.JccVoid;

/**
 * No object types are defined, and getObject works only after init(true).
 */
public class rmslib extends BaseLibrary 
{
	public rmslib() { }
	
	public JccObject getObject(String name)
	{
		return (JccObject) objectsByName.get(name);
	}
	
	public JccObject createObject(int iObject)
	{
		return null;
	}

	public String getName()
	{
		return "rmslib";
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
	public Hashtable functionsBySpec, objectsByName;
	public JccFunction [] functions;
	
	public void init(boolean forCompiler)
	{
		if (forCompiler)
		{
			functionsBySpec = new Hashtable();
			objectsByName = new Hashtable();
			
			functions = new JccFunction[3];			
			{
				JccFunction f;
			
				f = new JccFunction("rmsWrite", JccType.TYPE_INT, false);
				f.iFunc = 0;
				f.args = new JccType[2];
				f.args[0] = JccType.TYPE_STRING;
				f.args[1] = JccType.TYPE_BYTE_A;
				functions[0] = f;
				functionsBySpec.put(f.getSpec(), f);
				
				f = new JccFunction("rmsRead", JccType.TYPE_BYTE_A, false);
				f.iFunc = 1;
				f.args = new JccType[2];
				f.args[0] = JccType.TYPE_STRING;
				f.args[1] = JccType.TYPE_INT;
				functions[1] = f;
				functionsBySpec.put(f.getSpec(), f);
				
				f = new JccFunction("deleteRecord", JccType.TYPE_VOID, false);
				f.iFunc = 2;
				f.args = new JccType[2];
				f.args[0] = JccType.TYPE_STRING;
				f.args[1] = JccType.TYPE_INT;
				functions[2] = f;
				functionsBySpec.put(f.getSpec(), f);				
			}
		}
	}
	
	public JccFunction getFunction(String spec)
	{
		return (JccFunction) functionsBySpec.get(spec);
	}
	
	public Object callFunction(int iFunc, Object [] args) throws Exception
	{
		switch (iFunc)
		{
			case 0:
				// A byte array arrives as Object[] of Integer. Each value is narrowed with
				// byteValue, so 200 is stored as -56.
				Object [] ograw= (Object []) args[1];
				byte [] braw= new byte[ograw.length];
				for (int i= 0; i < braw.length; ++i)
					braw[i]= ((Integer) ograw[i]).byteValue();

				return new Integer(rmsWrite((String) args[0], braw));
			case 1:
				// braw is declared in case 0 but shares the switch scope. Bytes come back as
				// signed Integers, so a stored -56 reads back as -56, not 200.
				braw= rmsRead((String) args[0], ((Integer) args[1]).intValue());
				Integer [] iraw= new Integer[braw.length];
				
				for (int i= 0; i < iraw.length; ++i)
					iraw[i]= new Integer(braw[i]);
					
				return iraw;
			case 2:
				// Falls through to return JccVoid.singleton.
				deleteRecord((String) args[0], ((Integer) args[1]).intValue());
		}
		return JccVoid.singleton;
	}
	
	/**
	 * Save a record.
	 * 
	 * @param recordStoreName This is the name of a RMS to use.
	 * @param data The payload of the record.
	 * @return The id of the new record.
	 */
	public int rmsWrite(String recordStoreName, byte [] data) throws Exception
	{
		// true creates the store if it is absent. The store is opened and closed on every call.
		RecordStore recordStore= RecordStore.openRecordStore(recordStoreName, true);
		int id;
		try
		{
			id= recordStore.addRecord(data, 0, data.length);
		}
		finally
		{
			recordStore.closeRecordStore();
		}
		return id;
	}
	
	
	/**
	 * Get a record.
	 * 
	 * @param recordStoreName This is the name of a RMS to use.
	 * @param recordId The id of a specified record.
	 * @return Data from the record.
	 */
	public byte [] rmsRead(String recordStoreName, int recordId) throws Exception
	{
		// false means a missing store throws rather than being created.
		RecordStore recordStore= RecordStore.openRecordStore(recordStoreName, false);
		byte [] data;
		try
		{
			data= recordStore.getRecord(recordId);
		}
		finally
		{
			recordStore.closeRecordStore();
		}
		return data;
	}
	
	/**
	 * Delete a record.
	 * 
	 * @param recordStoreName This is the name of a RMS to use.
	 * @param recordId The id of a specified record.
	 */
	public void deleteRecord(String recordStoreName, int recordId) throws Exception
	{
		// A missing store or record id throws, and the exception reaches the caller.
		RecordStore recordStore= RecordStore.openRecordStore(recordStoreName, false);
		try
		{
			recordStore.deleteRecord(recordId);
		}
		finally
		{
			recordStore.closeRecordStore();
		}
	}
}
