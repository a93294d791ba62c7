/*
 * Pairs a condition expression with its language; validation requires the expression to contain
 * non-whitespace text and the language to be set.
 */
package com.redis.rdi.config.models;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WhenConfig {

	@NotBlank(message = "'when' condition 'expression' is required")
	private String expression;

	@NotNull(message = "'when' condition 'language' is required")
	private Language language;
}
