/** Stand-in for DataFixerUpper's {@code JsonOps}: serialized form as gson {@link JsonElement}s. */
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class JsonOps implements DynamicOps<JsonElement> {
	/**
	 * There is no compressed instance, unlike DataFixerUpper's JsonOps, which also offers
	 * COMPRESSED.
	 */
	public static final JsonOps INSTANCE = new JsonOps();

	public JsonElement createInt(int value) {
		return new JsonPrimitive(value);
	}

	public JsonElement createLong(long value) {
		return new JsonPrimitive(value);
	}

	public JsonElement createFloat(float value) {
		return new JsonPrimitive(value);
	}

	public JsonElement createDouble(double value) {
		return new JsonPrimitive(value);
	}

	public JsonElement createBoolean(boolean value) {
		return new JsonPrimitive(value);
	}

	public JsonElement createString(String value) {
		return new JsonPrimitive(value);
	}

	public JsonElement createList(Stream<JsonElement> values) {
		JsonArray array = new JsonArray();
		values.forEach(array::add);
		return array;
	}

	public JsonElement createMap(Map<String, JsonElement> map) {
		JsonObject object = new JsonObject();
		map.forEach(object::add);
		return object;
	}

	public DataResult<Number> getNumberValue(JsonElement input) {
		// A JSON boolean fails here, while DataFixerUpper's JsonOps reads it as the number 1 or 0.
		return input instanceof JsonPrimitive p && p.isNumber() ? DataResult.success(p.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
	}

	public DataResult<Boolean> getBooleanValue(JsonElement input) {
		return input instanceof JsonPrimitive p && p.isBoolean() ? DataResult.success(p.getAsBoolean()) : DynamicOps.super.getBooleanValue(input);
	}

	public DataResult<String> getStringValue(JsonElement input) {
		// A JSON number fails here, while DataFixerUpper's JsonOps also returns a number as its
		// string.
		return input instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString()) : DataResult.error(() -> "Not a string: " + input);
	}

	public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
		return input instanceof JsonArray a ? DataResult.success(a.asList().stream()) : DataResult.error(() -> "Not a list: " + input);
	}

	public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
		if (!(input instanceof JsonObject o)) return DataResult.error(() -> "Not a map: " + input);
		Map<String, JsonElement> map = new LinkedHashMap<>();
		o.entrySet().forEach(e -> map.put(e.getKey(), e.getValue()));
		return DataResult.success(map);
	}
}
