/*
 * Pairs a field index with a rule index; toString renders fldNdx 2, ruleNdx 5 as "(F2, R5)".
 */
package galriren;

public class FR_Entry 
{
  public int fldNdx, ruleNdx;
  
  public FR_Entry(int i, int j) {
    fldNdx  = i;
    ruleNdx = j;
  }

  public String toString() {
    return "(F" + fldNdx + ", R" + ruleNdx + ')';
  }
}
