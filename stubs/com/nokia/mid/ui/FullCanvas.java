package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API, which no registry serves: a MIDP canvas that
 * takes the whole screen, as FullCanvas does on the phone.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Nokia's FullCanvas throws on addCommand; this stub does not.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
