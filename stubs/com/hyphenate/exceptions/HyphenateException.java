/* Stand-in for the Hyphenate SDK (chat and voice conferences), which can't be had here. */
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    public HyphenateException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
