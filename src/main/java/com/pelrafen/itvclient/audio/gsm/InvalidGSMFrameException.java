/*
 * An IOException subtype with no added members, which callers can catch on its own.
 */
package com.pelrafen.itvclient.audio.gsm;

import java.io.IOException;

public class InvalidGSMFrameException extends IOException {
}
