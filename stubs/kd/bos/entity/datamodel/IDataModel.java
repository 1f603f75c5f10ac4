// Stand-in for the host platform's form data model: only its entity type is used.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();
}
