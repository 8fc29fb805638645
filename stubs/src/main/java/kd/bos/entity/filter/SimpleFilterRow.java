/* Stand-in for the host platform's filter row; the code only counts the rows. */
package kd.bos.entity.filter;

public class SimpleFilterRow {
}
