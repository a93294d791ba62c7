/*
 * Holds a table's column map, key list and property map; each defaults to an empty immutable
 * collection when left out of the builder.
 */
package com.redis.rdi.config.models;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TableConfig {

	@Builder.Default
	private Map<String, String> columns = Map.of();

	@Builder.Default
	private List<String> keys = List.of();

	@Builder.Default
	private Map<String, String> properties = Map.of();
}
