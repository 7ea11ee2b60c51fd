/* Stand-in for the Hyphenate SDK (chat and voice conferences), which can't be had here. */
package com.hyphenate.chat;

public class EMStreamParam {
    public void setVideoOff(boolean videoOff) {
    }
}
