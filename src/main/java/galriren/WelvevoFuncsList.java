package galriren;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps three views of the same functions: one per operator (the latest wins), lists per name, and
 * every function in insertion order.
 */
public class WelvevoFuncsList
{
  private static final  String _functionsThatCanGoInSELECT = "min,max,count,avg,sum,seqtime";
  
  //These can be combined together, by adding the extra operands together.
  private static final String[] FUNCTIONS_THAT_CAN_BE_COMBINED_TOGETHER =
    new String[] { "nullable", "groupby" };
  
  //These are repeatable in the list of functions.
  private static final String[] FUNCTIONS_THAT_CAN_BE_REPEATED   = 
    new String[] { "list", "!list", "between", "<", ">", "<=", ">=", "!=",
      "like", "!like", "glob", "!glob", "replace" 
    };
      
  private HashMap<String,Welvevo_Function> _funcsByType = new HashMap<String,Welvevo_Function>();
  private HashMap<String,ArrayList<Welvevo_Function>> _funcsByName = new HashMap<String,ArrayList<Welvevo_Function>>();
  private ArrayList<Welvevo_Function> _funcsList = new ArrayList<Welvevo_Function>();
  
  public WelvevoFuncsList() {
  }
  
  /**
   * Maps and list are copied, but the per-name lists and the functions are shared with funcs, so
   * changes through those lists show in both.
   */
  public WelvevoFuncsList(WelvevoFuncsList funcs) {
    _funcsByType = new HashMap<String,Welvevo_Function>(funcs._funcsByType);
    _funcsByName = new HashMap<String,ArrayList<Welvevo_Function>>(funcs._funcsByName);
    _funcsList   = new ArrayList<Welvevo_Function>(funcs._funcsList);
  }

  /**
   * Returns the live list, in insertion order.
   */
  public ArrayList<Welvevo_Function> getFunctions() {
    return _funcsList; 
  }
  
  public String getFunctionForSELECT(String ruleName) {
    ruleName = Welvevo_.cleanPrefix(ruleName);
    
    // The first function in insertion order whose operator is a SELECT aggregate and that has
    // ruleName as an operand wins.
    for(Welvevo_Function f : getFunctions()) {
      if (!_functionsThatCanGoInSELECT.contains(f.operator())) {
        continue;
      }
      
      if (f.hasOperand(ruleName)) {
        return f._operator;
      }
    }
    
    return null;
  }
  
  public void add(Welvevo_Function f) throws WelvevoParseException {
    if (f == null) {
      return;
    }
    
    // Done first so that a repeated operator throws before the name index or list is changed.
    insertIntoFuncsByType(f);
    insertIntoFuncsByName(f);
    _funcsList.add(f);
  }
  
  private void insertIntoFuncsByName(Welvevo_Function f) {
    String nm = f.name();
    if (nm == null || nm.length() == 0) {
      return;
    }
   
    ArrayList<Welvevo_Function> list = _funcsByName.get(nm);
    if (list == null) {
      list = new ArrayList<Welvevo_Function>();
      _funcsByName.put(nm, list);
    }
    
    list.add(f);
  }
  
  private boolean removeFromFuncsByName(Welvevo_Function f) {
    String nm = f.name();
    if (nm == null || nm.length() == 0) {
      return false;
    }
   
    ArrayList<Welvevo_Function> list = _funcsByName.get(nm);
    if (list == null) {
      return false;
    }
    
    return list.remove(f);
  }
  
  private void insertIntoFuncsByType(Welvevo_Function f) throws WelvevoParseException
  {
    String newOp = f.operator();
    if (newOp == null) {
      return;
    }
    
    Welvevo_Function existingF = _funcsByType.get(newOp);
    
    if (existingF != null) { 
      /*
       * If we have one like nullable:(SHIPDATE), we might add nullable:(COMMIDATE) later.
       * So here we need to add the new operands to that entry.
       */
      
      /*
       * And some functions can be combined, like that. Others cannot, so we'll
       * throw an error in those cases, unless they are allowed to repeat.
       */

      for(String  findOp : FUNCTIONS_THAT_CAN_BE_COMBINED_TOGETHER) {
        if (newOp.equalsIgnoreCase(findOp)) {
          //Combine newFunc into the list for the existing function, and then jump out
          existingF = _funcsByType.get(findOp);
          if (existingF != null) {
            // Adds only operands the existing entry lacks, e.g. nullable:(A) then nullable:(A,B)
            // leaves nullable:(A,B). The new function is not indexed by type, but add still puts
            // it in the name index and the list.
            int opCnt = f.operandCnt();
            for (int operandIdx = 0; operandIdx < opCnt; operandIdx++) {

              String newOperand = f.operand(operandIdx);
              if (!existingF.hasOperand(newOperand)) {
                existingF.addOperand(newOperand, true);
              }
            }
            return;
          }
        }
      }
      
      // Repeatable operators fall through and replace the type entry, so getFunction returns the
      // newest while _funcsList keeps them all.
      boolean isWarn = true;    
      for(String  findOp : FUNCTIONS_THAT_CAN_BE_REPEATED) {
        if (newOp.equalsIgnoreCase(findOp)) {
          //Allow it anyway
          isWarn = false;
          break;
        }
      }
      
      if (isWarn) {
        throw new WelvevoParseException("Warning: multiple entries for function '" + newOp + "'");
      }
    }
    
    _funcsByType.put(f.operator(), f); //If the function already exists, then this will wipe over it
  }
  
  private boolean removeFromFuncsByType(Welvevo_Function funcRemove) {
    String op = funcRemove.operator();
    Welvevo_Function func = _funcsByType.get(op);
    
    boolean removed = false;
    // Removes only if the indexed entry is this function, so removing an older repeated one keeps
    // the newer indexed.
    if (func != null && func.equals(funcRemove)) {
      removed = (_funcsByType.remove(op) != null);
    }
        
    return removed;
  }

  public void replace(Welvevo_Function oldOne, Welvevo_Function newOne) throws WelvevoParseException {
    //Remove the oldOne from every index before adding the new one
    if (oldOne != null) { 
      _funcsList.remove(oldOne);
      
      removeFromFuncsByName(oldOne);
      removeFromFuncsByType(oldOne);
    }
    
    // With newOne null this only removes, since add ignores null. The name list may stay behind
    // empty.
    add(newOne);
  }

  //Removes every function that has arg as one of its operands, and returns
  //the removed functions (or null if none were removed).
  public ArrayList<Welvevo_Function> removeFunctionsWithArg(String arg) throws WelvevoParseException
  {
    ArrayList<Welvevo_Function> removed = null;
    int cnt = _funcsList.size();
    // Runs backwards because replace removes from _funcsList, which keeps the unvisited indexes
    // valid.
    for(int i = cnt - 1; i >= 0; i--) {
      Welvevo_Function func = _funcsList.get(i);
      
      int opCnt = func.operandCnt();
      for(int j = 0; j < opCnt; j++) {
        if (func.operand(j).equals(arg)) {
          replace(func, null); //Delete the dependent function
          if (removed == null) {
            removed = new ArrayList<Welvevo_Function>();
          }
          removed.add(func);
          // Stops after the first matching operand, so each function is removed and reported once.
          break;
        }
      }
    }
    
    return removed;
  }
  
  public ArrayList<Welvevo_Function> removeFunctionsWithOperator(String operator)
    throws WelvevoParseException
  {
    ArrayList<Welvevo_Function> removed = null;
    
    int cnt = _funcsList.size();
    for(int i = cnt - 1; i >= 0; i--) {
      Welvevo_Function func = _funcsList.get(i);
      
      if (func.operator().equals(operator)) {
        replace(func, null); //Delete the function
        
        if (removed == null) {
          removed = new ArrayList<Welvevo_Function>();
        }
        removed.add(func);
      }
    }

    return removed;
  }
  
  public void addAll(Collection<Welvevo_Function> c) throws WelvevoParseException {
    if (c == null) {
      return;
    }
    
    Iterator<Welvevo_Function> iter = c.iterator();
    while(iter.hasNext()) {
      add(iter.next());
    }
  }
  
  public void addAll(WelvevoFuncsList fl) throws WelvevoParseException {
    if (fl == null) {
      return;
    }
    
    // Copies only the type index: one function per operator, so repeated ones already replaced and
    // those without an operator are left out.
    Iterator<String> iter = fl._funcsByType.keySet().iterator();
    while(iter.hasNext()) {
      String type = iter.next();
      add(fl.getFunction(type));
    }
  }
 
  public int clear() {
    // Returns how many functions were held before clearing.
    int cnt = _funcsList.size();
    
    _funcsList.clear();
    _funcsByType.clear();

    Iterator<String> nameIter = _funcsByName.keySet().iterator();
    while(nameIter.hasNext()) {
      ArrayList<Welvevo_Function> list = _funcsByName.get(nameIter.next());
      if (list != null) {
        list.clear();
      }
    }
    
    _funcsByName.clear();
    return cnt;
  }
  
  //GetFunction() can accept multiple arguments, indicating a list of functions that
  //would be acceptable. It will return the first one in the list that matches.
  //GetFunctionNamed() just returns a list of ALL the ones with the designated name.
  //However, HasFunction() doesn't have the same redundancy logic, so there is
  //no HasFunction(String ...)
  public Welvevo_Function getFunction(String ... funcTypes) {
    // Tries the types in argument order, e.g. getFunction("a", "b") returns "a" when both exist.
    if (funcTypes == null) {
      return null;
    }
    
    for(String funcType : funcTypes) {
      Welvevo_Function f = _funcsByType.get(funcType);
      if (f != null) {
        return f;
      }
    }
    
    return null;
  }
  
  public ArrayList<Welvevo_Function> getFunctionNamed(String name) {
    return _funcsByName.get(name);
  }
  
  public boolean hasFunction(String funcType) {
    return _funcsByType.containsKey(funcType);
  }
  
  public boolean hasFunctionNamed(String name) {
    ArrayList<Welvevo_Function> list = _funcsByName.get(name);
    
    // An empty list counts as absent, since removals can leave empty lists in the map.
    if (list == null || list.size() == 0) {
      return false;
    }
    
    return true;
  }
  
  //Checks every function for the given operator, for example to find agg funcs,
  //which are looked up by operator rather than by name.
  public boolean hasFunctionsWithOperator(String operator) {
    // Scans the full list, so repeated functions no longer in the type index are still found.
    for(Welvevo_Function func : _funcsList) {
      if (func.operator().equals(operator)) {
        return true;
      }
    }
    return false;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    
    for(Welvevo_Function f : _funcsList) {
      sb.append(f.toString()).append("\n");
    }
    
    return sb.toString();
  }
}
