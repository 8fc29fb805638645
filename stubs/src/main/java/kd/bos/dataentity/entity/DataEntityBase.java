/* Stand-in for the host platform's base of data entities: a row that has a primary key. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
