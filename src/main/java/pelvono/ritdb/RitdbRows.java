/*
 * Declares an empty public class with no fields or methods.
 */
package pelvono.ritdb;

public class RitdbRows {}
