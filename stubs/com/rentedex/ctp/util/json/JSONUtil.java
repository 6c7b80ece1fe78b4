/*
 * Stand-in for the maker's JSON utility, which cannot be had here (see README, stubs/): only the
 * member the library calls, turning any object into JSON text through Jackson.
 */
package com.rentedex.ctp.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJSONString(Object o) throws JsonProcessingException {
        return MAPPER.writeValueAsString(o);
    }
}
