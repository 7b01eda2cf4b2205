package com.welravex.docscanner;

/**
 * The password rule that the hint under the password fields states (R.string.password_rule): 6 to
 * 16 characters, no spaces, with at least one letter and one digit.
 */
public final class PasswordValidator {

    private PasswordValidator() {
    }

    public static boolean isValid(String password) {
        // Both lookaheads must hold and matches needs the whole string: abc123 passes, while
        // abcdef, 123456 and "abc 123" fail.
        return password != null && password.matches("(?=.*[A-Za-z])(?=.*\\d)\\S{6,16}");
    }
}
