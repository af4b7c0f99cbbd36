/*
 * Resolves names during compilation. Program functions are numbered in order of addition and keyed
 * by signature, while libraries are loaded by reflection and numbered in load order after the
 * libraries they require. Signatures and object names that the program does not define fall
 * through to the loaded libraries. Variables live in a stack of block scopes, and every variable
 * added in a function is also collected in functionVars. enterFunction must run before addVar, and
 * enterBlock must have pushed a scope.
 */
package compiler;

import common.JccFunction;
import common.JccObject;
import common.JccVar;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import library.BaseLibrary;

/**
 * Stores global symbols : libraries, objects and functions
 */
public class JccSymbolLocator
{
	public Hashtable funcsBySpec;
	public Hashtable libs;
	public int libCount;
	public int funcCount;
	public Vector scopes;
	public Vector functionVars;
	
	public JccSymbolLocator()
	{
		this.libCount = 0;
		this.funcCount = 0;
		funcsBySpec = new Hashtable();
		libs = new Hashtable();
		scopes = new Vector();
	}
	

	
	public void importLib(String sLibName) throws JccException
	{
		if (libs.containsKey(sLibName))
			return;
		
		try
		{
			// The class is library.<name> and needs a no-argument constructor; any failure,
			// including a wrong type, becomes a JccException naming the library.
			BaseLibrary lib = (BaseLibrary)Class.forName("library."+sLibName).newInstance();

			String[] reqLibs = lib.requires();
			for (int i=0; i < reqLibs.length; i++)
			{
				importLib(reqLibs[i]);
			}

			lib.init(true);			
			Object[] qLib = new Object[2];
			// The index is taken after the required libraries load, so if A requires B, B gets 0
			// and A gets 1.
			qLib[0] = new Integer(libCount++);
			qLib[1] = lib;
			libs.put(sLibName, qLib);
		}
		catch(Exception e)
		{
			throw new JccException("Can't load '"+sLibName+"': "+e.toString());
		}
	}
	
	public boolean addFunc(JccFunction f)
	{
		Object[] qFunc = new Object[2];
		qFunc[0] = new Integer(funcCount++);
		qFunc[1] = f;
		
		// A duplicate signature replaces the earlier entry and returns false.
		if (funcsBySpec.put(f.getSpec(), qFunc) == null) 
			return true;
		else 
			return false;
	}
	
	public JccFunction getFunc(String sSpec)
	{
		// Program functions take precedence over library ones. Libraries are searched in Hashtable
		// enumeration order, not load order.
		Object[] qFunc = (Object[])funcsBySpec.get(sSpec);
		if (qFunc == null)
		{
			JccFunction f;
			for (Enumeration x = libs.elements() ; x.hasMoreElements() ;) 
			{		
				Object[] q = (Object[])x.nextElement();
				BaseLibrary lib = (BaseLibrary)q[1];
				f = lib.getFunction(sSpec);
				
				if (f != null) 
				{
				    // Only iLib is set here; iFunc is left as the library returned it.
				    f.iLib = ((Integer)q[0]).intValue();				    
					return f;
				}
			}	
			return null;
		}
		
		JccFunction f = (JccFunction)qFunc[1]; // function defined in the program
		// An iLib of -1 marks a function defined by the program, and iFunc is its number.
		f.iLib = -1;
		f.iFunc = ((Integer)qFunc[0]).intValue();
		return f;
		
	}
	
	public JccFunction[] getFuncs()
	{
		JccFunction[] result = new JccFunction[funcsBySpec.size()];
		
		for (Enumeration x = funcsBySpec.elements() ; x.hasMoreElements();	) 
		{		
			Object[] q = (Object[])x.nextElement();
			JccFunction f = (JccFunction)q[1];
			// Each function goes into the slot of its number, so an array index equals the iFunc
			// that getFunc assigns.
			result[((Integer)q[0]).intValue()] = f;
		}
		return result;
	}

	
	public JccObject getObject(String sObjName)
	{
		JccObject obj;
		for (Enumeration x = libs.elements() ; x.hasMoreElements() ;) 
		{		
			Object[] q = (Object[])x.nextElement();
			BaseLibrary lib = (BaseLibrary)q[1];
			obj = lib.getObject(sObjName);
			if (obj != null) 
			{
				// Sets iLib on the returned object to its library's index.
				obj.iLib = ((Integer)q[0]).intValue();				    
				return obj;
			}
		}
		return null;
	}
	
	public String[] getLibs()
	{
		String[] result = new String[libs.size()];
		
		for (Enumeration x = libs.elements() ; x.hasMoreElements();	) 
		{		
			Object[] q = (Object[])x.nextElement();
			BaseLibrary lib = (BaseLibrary)q[1];
			// Names are indexed by load number, matching the iLib values emitted in calls.
			result[((Integer)q[0]).intValue()] = lib.getName();
		}
		return result;
	}
	
	// Variables
	public void enterFunction()
	{
		// Starts a fresh list of every variable declared in the function, across all of its
		// blocks.
		functionVars = new Vector();
	}
	
	public void exitFunction()
	{
		// Drops all block scopes; functionVars is kept until the next enterFunction.
		scopes.removeAllElements();
	}
	
	public void enterBlock()
	{
		scopes.addElement(new VarList());
	}
	
	public void exitBlock()
	{
		scopes.removeElementAt(scopes.size()-1);
	}
	
	public boolean addVar(JccVar v)
	{
		VarList list;
		// A name already declared in any enclosing scope is rejected, so an inner block cannot
		// shadow an outer variable.
		for (int i=scopes.size()-1;i>=0;i--)
		{
			list = (VarList)scopes.elementAt(i);						
			if (list.getVar(v.name) != null) return false;			
		}
		
		
		// At least one scope must exist, or elementAt(-1) throws.
		list = (VarList)scopes.elementAt(scopes.size()-1);
		
		list.addVar(v);
		functionVars.addElement(v);
		return true;
	}
	
	public JccVar getVar(String sName)
	{
		// Searches from the innermost scope outward and returns null when no scope declares the
		// name.
		for (int i=scopes.size()-1;i>=0;i--)
		{
			VarList list = (VarList)scopes.elementAt(i);			
			JccVar v = list.getVar(sName);			
			if (v != null) return v;			
		}
		return null;
	}
}
