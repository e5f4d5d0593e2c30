/*
 * Checks that fromValue inverts getValue for every listed code, and maps values outside the list,
 * such as 10008 and -1, to UNKNOWN.
 */
package com.dalrerel.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ErrorCodeTest {
    @Test
    void fromValueMapsListedCodesAndFallsBackToUnknown() {
        for (ErrorCode code : ErrorCode.values()) {
            assertEquals(code, ErrorCode.fromValue(code.getValue()));
        }
        assertEquals(ErrorCode.UNKNOWN, ErrorCode.fromValue(10008));
        assertEquals(ErrorCode.UNKNOWN, ErrorCode.fromValue(-1));
    }
}
