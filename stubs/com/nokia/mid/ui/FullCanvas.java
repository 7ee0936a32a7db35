// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
// FullCanvas: a Canvas that covers the whole screen, without title or soft-key bar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added to this stub as to any Canvas, unlike Nokia's FullCanvas, whose addCommand
 * throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
