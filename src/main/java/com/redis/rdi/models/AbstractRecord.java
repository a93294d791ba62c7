package com.redis.rdi.models;

import com.redis.rdi.models.typeinfos.AbstractRecordTypeInfoFactory;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.api.common.typeinfo.TypeInfo;

/**
 * Base for records routed by stream name; subclasses expose their payload through getData. Flink
 * type info comes from the factory, and equality includes streamName.
 */
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@TypeInfo(AbstractRecordTypeInfoFactory.class)
@ToString
@EqualsAndHashCode
public abstract class AbstractRecord implements Serializable {
    protected String streamName;

    /**
     * Returns the record data as a map.
     * For ChangeEvent this returns the full envelope map.
     */
    public abstract Map<String, Object> getData();
}
