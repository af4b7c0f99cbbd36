/*
 * Stand-in for the MMAPI (JSR 135) video control, which MicroEmulator does not have: only the
 * constant and the method that medialib.playVideo uses.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control
{
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
