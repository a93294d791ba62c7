/*
 * Always describes ChangeEvent.class through the shared AbstractRecordTypeInfo, whatever type or
 * generic parameters Flink passes in.
 */
package com.redis.rdi.models.typeinfos;

import com.redis.rdi.models.ChangeEvent;

import java.lang.reflect.Type;
import java.util.Map;

import org.apache.flink.api.common.typeinfo.TypeInfoFactory;
import org.apache.flink.api.common.typeinfo.TypeInformation;

/**
 * Type information of {@link ChangeEvent}.
 */
public class ChangeEventTypeInfoFactory extends TypeInfoFactory<ChangeEvent> {

    @Override
    public TypeInformation<ChangeEvent> createTypeInfo(Type t, Map<String, TypeInformation<?>> genericParameters) {
        return new AbstractRecordTypeInfo<>(ChangeEvent.class);
    }
}
