// Stand-in for the host platform's IComplexProperty: a property that references another entity.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
