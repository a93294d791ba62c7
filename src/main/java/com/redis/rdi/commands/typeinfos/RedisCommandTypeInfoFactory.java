package com.redis.rdi.commands.typeinfos;

import com.redis.rdi.commands.RedisCommand;

import java.lang.reflect.Type;
import java.util.Map;

import org.apache.flink.api.common.typeinfo.TypeInfoFactory;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.GenericTypeInfo;

/**
 * Type information of every stream of Redis commands: Flink's generic (Kryo) serializer, which
 * carries each concrete command class with its fields and event.
 */
public class RedisCommandTypeInfoFactory extends TypeInfoFactory<RedisCommand<?>> {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public TypeInformation<RedisCommand<?>> createTypeInfo(Type t, Map<String, TypeInformation<?>> genericParameters) {
        return (TypeInformation) new GenericTypeInfo<>(RedisCommand.class);
    }
}
