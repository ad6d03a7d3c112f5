/*
 * Keeps functions three ways: all of them in add order, one per operator, and a list per non-empty
 * name. add updates the operator map first, so if that throws, the function reaches neither of the
 * other two. In the operator map, a repeated "nullable" or "groupby" merges its operands into the
 * existing entry, a repeated comparison or list operator replaces it, and any other repeat throws.
 */
package welvevo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class WelvevoFuncsList {
    private HashMap<String,Welvevo_Function>    _funcsByType = new HashMap<>();

    // Sometimes we need multiple entries, ie ~func~f1~var0 ~func~f2~var1 ~func~f3~var2 (var2 to be input from f3's output)
    private HashMap<String,ArrayList<Welvevo_Function>> _funcsByName = new HashMap<>();

    /**
     * This list holds every added function, including ones whose operands were merged into another
     * entry or that were replaced in _funcsByType.
     */
    private ArrayList<Welvevo_Function> _funcsList   = new ArrayList<>();
    
    public ArrayList<Welvevo_Function> getFunctions() { return _funcsList; }
    
    public void add(Welvevo_Function newF) throws WelvevoParseException {
        if (newF == null)
            return;
        
        this.insertIntoFuncsByType(newF);
        this.insertIntoFuncsByName(newF);
        
        _funcsList.add(newF);
    }

    private void insertIntoFuncsByName(Welvevo_Function newF) {
        String nm = newF.name();
        if (nm == null || nm.length() == 0)
            return;
        
        ArrayList<Welvevo_Function> list = this._funcsByName.get(nm);
        if (list != null) { // then there are already entries for "nm"
            list.add(newF);
        } else {
            list = new ArrayList<Welvevo_Function>();
            list.add (newF);
            _funcsByName.put(nm, list);
        }
    }

    /**
     * Suppose "nullable" [var1] is stored and "nullable" [var1,var2] arrives. var2 is added to the
     * stored function and this returns, but add still files the new one by name and in the list.
     * The merge lookup uses the lowercase key, so it only finds an entry stored under that exact
     * spelling.
     */
    private void insertIntoFuncsByType(Welvevo_Function newF) throws WelvevoParseException {
        String newOp = newF.operator();
        if (newOp == null)
            return;
        
        Welvevo_Function existingF = _funcsByType.get(newOp);
        if (existingF == null) { // then first for this type, add it
            _funcsByType.put(newF.operator(), newF);
        } else {
            String[] findOps = { "nullable", "groupby" };            
            for (String findOp : findOps) { // is it insertable?
                if ( ! newOp.equalsIgnoreCase(findOp) ) 
                    continue;
            
                // it is a type that we can merge, so here we do that
                existingF = _funcsByType.get(findOp);
                if (existingF != null) { 
                    int opCnt = newF.operandCnt();
                    for (int j = 0; j < opCnt; j++) {
                        String newOperand = newF.operand(j);
                        if ( ! existingF.hasOperand(newOperand) )
                            existingF.addOperand(newOperand, true);
                    }
                    return;
                }
            }
            
            // only these operators may replace an existing entry; any other duplicate is an error
            
            String[] warnOps = { "list", "!list", "between", "<", ">", "<=", ">=", "!=", 
                                 "like", "!like", "glob", "!glob" };
            // A second "sort" throws here, while a second "like" replaces the first in this map;
            // both stay in the name map and the list.
            boolean isWarn = true;
            for (String findOp : warnOps) { 
                if ( newOp.equalsIgnoreCase(findOp) ) { 
                    isWarn = false;
                    break;
                }
            }
            if (isWarn)
                throw new WelvevoParseException("Warning: multiple entries for function '" + newOp + "'");
            else {
                _funcsByType.put(newF.operator(), newF);
            }
        }        
    }        
    
    public void addAll (Collection<Welvevo_Function> c) throws WelvevoParseException {
        if (c == null)
            return;
        Iterator<Welvevo_Function> iter = c.iterator();
        while (iter.hasNext()) {
            this.add(iter.next());
        }
    }
    
    // do not add the tuple, just funcs
    public void addAll (WelvevoFuncsList fl) throws WelvevoParseException {
        if (fl == null)
            return;
        
        // Only the operator map is copied, so functions in fl that were replaced or merged there,
        // or that have no operator, are not added.
        Iterator<String> iter = fl._funcsByType.keySet().iterator();
        while (iter.hasNext()) {
            String type = iter.next();
            this.add(fl.getFunction(type));        
        }
    }
    
    /**
     * Functions are taken out of the name lists only; _funcsByType and _funcsList keep them.
     * Emptied lists stay in the map.
     */
    public void removeAll(ArrayList<Welvevo_Function> list) {
        if (list == null)
            return;
        for (Welvevo_Function f : list) {
            Iterator<String> nameIter = _funcsByName.keySet().iterator();
            while (nameIter.hasNext()) {
                String nm = nameIter.next();
                ArrayList<Welvevo_Function> funcList = _funcsByName.get(nm);
                funcList.remove(f);
            }
        }
    }
    
    public Welvevo_Function getFunction(String funcType) {
        return _funcsByType.get(funcType);
    }
    
    // returns the first found
	public Welvevo_Function getFunction(String... funcTypes) {
		if (funcTypes == null)
			return null;
		for (String funcType : funcTypes) {
			Welvevo_Function f = _funcsByType.get(funcType);
			if (f != null)
				return f;
		}
		return null;
	}
    
    public ArrayList<Welvevo_Function> getFunctionNamed(String nm) { return _funcsByName.get(nm); }
    
    public boolean hasFunction(String funcType) {
        return _funcsByType.containsKey(funcType);
    }

    /**
     * Returns false both for names never added and for names whose list removeAll has emptied.
     */
    public boolean hasFunctionNamed(String nm) {
        ArrayList<Welvevo_Function> list = _funcsByName.get(nm);
        if (list == null || list.size() == 0)
            return false;
        else 
            return true;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (Welvevo_Function f : _funcsList) 
            sb.append(f.toString()).append("\n");
        return sb.toString();
    }
    
}
