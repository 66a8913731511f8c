/*
 * Maps each login provider to a fixed integer code; valueOf turns 1 or 2 back into a constant and
 * any other code into null.
 */
package com.melrodor.sdk.util;

public enum LoginType {
	Facebook(1),
    Google(2);

    private final int value;

	private LoginType(int value) {
        this.value = value;
    }

	public LoginType valueOf(int value) {
        switch (value) {
            case 1:
                return Facebook;
            case 2:
                return Google;
        }
        return null;
    }
}
