/*
 * Base type for one transform step, whose concrete subclass is picked during JSON deserialization
 * by the 'uses' property. Because the type info is visible, the same 'uses' value is also bound to
 * the type field as a TransformType. Bean validation then checks that field twice: @NotNull
 * rejects a missing value, and the private isSupportedType check accepts only types in the
 * supported set.
 */
package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@AllArgsConstructor
@NoArgsConstructor
@SuperBuilder
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	property = "uses",
	visible = true
)
@JsonSubTypes({
	// The name here selects the subclass, while the same 'uses' string is separately read into the
	// enum field below.
	@JsonSubTypes.Type(value = AddFieldConfig.class, name = "add_field"),
	@JsonSubTypes.Type(value = RemoveFieldConfig.class, name = "remove_field"),
	@JsonSubTypes.Type(value = RenameFieldConfig.class, name = "rename_field"),
	@JsonSubTypes.Type(value = FilterConfig.class, name = "filter"),
	@JsonSubTypes.Type(value = MapConfig.class, name = "map"),
	@JsonSubTypes.Type(value = RedisLookupConfig.class, name = "redis.lookup"),
	@JsonSubTypes.Type(value = SqlConfig.class, name = "sql")
})
public abstract class TransformConfig {

	// Lists the same seven types as the subtype table, so any other enum constant fails the check
	// below.
	private static final Set<TransformType> SUPPORTED_TYPES = Set.of(
			TransformType.ADD_FIELD,
			TransformType.REMOVE_FIELD,
			TransformType.RENAME_FIELD,
			TransformType.FILTER,
			TransformType.MAP,
			TransformType.REDIS_LOOKUP,
			TransformType.SQL
	);

	@NotNull(message = "Transform 'uses' is required")
	@JsonProperty("uses")
	private TransformType type;

	// A missing type is reported by @NotNull, not here
	@AssertTrue(message = "Only 'add_field', 'remove_field', 'rename_field', 'filter', 'map', 'redis.lookup', and 'sql' transform types are currently supported")
	private boolean isSupportedType() {
		if (type == null) {
			return true;
		}
		// Enum set lookup: SQL yields true, while a constant outside the set makes validation
		// report this method's message.
		return SUPPORTED_TYPES.contains(type);
	}
}
