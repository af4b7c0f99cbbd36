/*
 * Maps variable names to JccVar objects within a single block scope.
 */
package compiler;

import common.JccVar;

import java.util.Enumeration;
import java.util.Hashtable;

public class VarList
{
	public Hashtable vars;
	
	public VarList()
	{
		vars = new Hashtable();
	}
	
	public boolean addVar(JccVar v)
	{		
		// Returns false on a duplicate name, after the old entry has already been replaced.
		if (vars.put(v.name, v) == null) 
			return true;
		else 
			return false;
	}
	
	public JccVar getVar(String sName)
	{
		return (JccVar)vars.get(sName);
	}
	
	public JccVar[] getVars()
	{
		// Each variable is placed at its iNum, so iNums must run from 0 to size-1 for the array to
		// be filled.
		JccVar[] result = new JccVar[vars.size()];
		
		for (Enumeration x = vars.elements() ; x.hasMoreElements();	) 
		{		
			JccVar v = (JccVar)x.nextElement();
			result[v.iNum] = v;
		}
		return result;
	}

	
}
