/*
 * Parses JSON text into typed lists or Jackson trees through one static mapper built when the
 * class loads; both methods pass parse failures out as JsonProcessingException.
 */
package com.jf.serialscreen.service.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * One shared ObjectMapper.
 */
public class JacksonSingleton {

    /**
     * Left at default settings, so properties unknown to the target type make the list mapping
     * fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> List<T> toObjectList(String json, TypeReference<List<T>> type) throws JsonProcessingException {
        return MAPPER.readValue(json, type);
    }

    public static JsonNode toTree(String json) throws JsonProcessingException {
        return MAPPER.readTree(json);
    }
}
