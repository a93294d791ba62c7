/*
 * Builds Flink type information for record classes: a requested class that is AbstractRecord or a
 * subclass is used as it is, and anything else is described as AbstractRecord.
 */
package com.redis.rdi.models.typeinfos;

import com.redis.rdi.models.AbstractRecord;

import java.lang.reflect.Type;
import java.util.Map;

import org.apache.flink.api.common.typeinfo.TypeInfoFactory;
import org.apache.flink.api.common.typeinfo.TypeInformation;

/**
 * Type information of {@link AbstractRecord} and of subclasses without their own factory, such as
 * DlqMessage.
 */
public class AbstractRecordTypeInfoFactory extends TypeInfoFactory<AbstractRecord> {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public TypeInformation<AbstractRecord> createTypeInfo(Type t, Map<String, TypeInformation<?>> genericParameters) {
        // A parameterized type or an unrelated class falls back to AbstractRecord.class, so the
        // returned info then describes the base class, not the requested type.
        Class<? extends AbstractRecord> type = t instanceof Class<?> c && AbstractRecord.class.isAssignableFrom(c)
                ? (Class<? extends AbstractRecord>) c
                : AbstractRecord.class;
        return new AbstractRecordTypeInfo(type);
    }
}
