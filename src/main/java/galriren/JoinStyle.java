/*
 * Four join style constants; the enum holds no fields or behaviour.
 */
package galriren;

public enum JoinStyle 
{
  AUTO, OUTER_FROM, INNER_FROM, INNER_WHERE;
}
