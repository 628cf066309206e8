/*
 * Factory of converters from String to boxed primitives, each returned as a Function that reports
 * malformed input as a PrimitiveValueFormatException naming the target primitive type. The numeric
 * parsers share parseNumber, which wraps the JDK's NumberFormatException. Boolean, byte and char
 * apply their own rules.
 */
package com.ralreza.server.repository;

import com.ralreza.util.Base64Codec;

import java.util.function.Function;

public final class PrimitiveParsers {
	private static final String TRUE_STRING = "true";
	private static final String FALSE_STRING = "false";

	private PrimitiveParsers() {
	}

	@SuppressWarnings("boxing")
	public static Function<String, Boolean> booleanParser() {
		return source -> {
			// Only "true" or "false" are accepted, in any letter case; anything else, including an
			// empty string, throws.
			if (TRUE_STRING.equalsIgnoreCase(source)) {
				return true;
			} else if (FALSE_STRING.equalsIgnoreCase(source)) {
				return false;
			}

			throw PrimitiveValueFormatException.create(boolean.class, source, null);
		};
	}

	@SuppressWarnings("boxing")
	public static Function<String, Byte> byteParser() {
		return source -> {
			try {
				// The source is treated as Base64, and only the first decoded byte is returned.
				// Because PrimitiveValueFormatException escapes a Function, it is unchecked. The
				// one thrown for empty data is therefore caught below and thrown again with itself
				// as the cause.
				byte[] data = Base64Codec.decode(source);
				if (data == null || data.length == 0) {
					throw PrimitiveValueFormatException.create(byte.class, source, null);
				}

				return data[0];
			} catch (RuntimeException e) {
				throw PrimitiveValueFormatException.create(byte.class, source, e);
			}
		};
	}

	@SuppressWarnings("boxing")
	public static Function<String, Character> charParser() {
		return source -> {
			// An empty string throws; for longer strings, characters after the first are ignored.
			if (source.length() == 0) {
				throw PrimitiveValueFormatException.create(char.class, source, null);
			}

			return source.charAt(0);
		};
	}

	public static Function<String, Short> shortParser() {
		return source -> parseNumber(source, short.class, Short::parseShort);
	}

	public static Function<String, Integer> intParser() {
		return source -> parseNumber(source, int.class, Integer::parseInt);
	}

	public static Function<String, Long> longParser() {
		return source -> parseNumber(source, long.class, Long::parseLong);
	}

	public static Function<String, Float> floatParser() {
		return source -> parseNumber(source, float.class, Float::parseFloat);
	}

	public static Function<String, Double> doubleParser() {
		return source -> parseNumber(source, double.class, Double::parseDouble);
	}

	/**
	 * For example, intParser on "12x" fails inside Integer.parseInt. The resulting
	 * NumberFormatException becomes a PrimitiveValueFormatException for int.class, with the
	 * original exception as cause.
	 */
	private static <T extends Number> T parseNumber(String source, Class<T> primitiveType, Function<String, T> parser) {
		try {
			return parser.apply(source);
		} catch(NumberFormatException e) {
			throw PrimitiveValueFormatException.create(primitiveType, source, e);
		}
	}
}
