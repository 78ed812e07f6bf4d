package kd.fi.cas.builder;

import kd.bos.entity.MainEntityType;

/**
 * Context of one formula task: the entity type of the data the formula is evaluated against.
 */
public interface ISingleTaskContext {

    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);
}
