package com.welvovo.animation2d.handler.swf;

/**
 * Thrown when a Flash movie would pass the frame count a player can show.
 */
public class FSSizeLimitException extends RuntimeException {
    public FSSizeLimitException(String message) {
        super(message);
    }
}
