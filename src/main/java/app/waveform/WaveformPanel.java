/*
 * Draws the PCM data of an attached FskEditor as a horizontally scrolling waveform, mapping sample
 * p to pixel (p << scale) >>> rateShift and mapping mouse x back the other way. Within the clip,
 * paintComponent layers background spans from the model's log lines, a red area past the playhead,
 * guide lines, entry boundaries, the trace, a blinking range cursor, markers, masks and bars
 * between flagged masks. attachModel must come before setScale, which reads the data length. A 150
 * ms Swing timer, running after setPlaying(true), steps the blink phase, and setCursor and
 * notifySelect report positions through onEdit.
 */
package app.waveform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.Timer;

import hal8999.cas.FskUtil;

public final class WaveformPanel extends JPanel
                          implements ActionListener, MouseListener,
                                     Scrollable {
    private static final Color DARK_GREEN = new Color(  0, 128,   0);
    private static final Color ROYAL_BLUE = new Color( 65, 105, 225);
    @SuppressWarnings("unused")
    private static final Color NAVY       = new Color(  0,   0, 128);
    private static final Color MAROON     = new Color(128,   0,   0);
    @SuppressWarnings("unused")
    private static final Color ORANGE     = new Color( 96,  96,   0);
    @SuppressWarnings("unused")
    private static final Color PURPLE     = new Color(128,   0, 128);

    /* Misc Constants */
    private static final Color CENTER_LINE = Color.lightGray;
    private static final Color GRID_GRAY   = Color.gray;
    private static final Color LIGHT_GRAY  = Color.lightGray;
    private static final Color MAGENTA     = Color.magenta;
    private static final Color GRAY        = Color.gray;
    private static final Color WHITE       = Color.white;

    private static final Color BLANK_FILL         = ROYAL_BLUE;
    private static final Color TRACE_COLOR        = Color.green;
    private static final Color YELLOW             = Color.yellow;
    private static final Color SPAN_FILL          = LIGHT_GRAY;
    private static final Color RED                = Color.red;
    private static final Color CURSOR_COLOR       = Color.white;
    private static final Color OVERFLOW_COLOR     = Color.red;
    private static final Color BACKGROUND         = Color.black;

    private static final Color DIM_GRAY        = new Color(96, 96, 96); // Very Dim Gray
    private static final Color PALETTE_GREEN   = DARK_GREEN;

    /**
     * Indexed by a log line's flag in paintComponent, so flags must lie in 0 to 15.
     */
    private static final Color[] PALETTE = {
        PALETTE_GREEN, DIM_GRAY, DIM_GRAY, PALETTE_GREEN,
        DIM_GRAY     , MAROON   , DIM_GRAY, RED         ,
        RED          , RED      , RED     , RED         ,
        RED          , RED      , RED     , RED         ,
    };

    //={ CREATOR }=========================================================================

    // Scrollable Container (ScrollArea)
    public static final JScrollPane createScrollPane(FskEditor.EditorListener listener) {
        // The constructor is private, so the panel is only built inside this scroll pane; there is
        // no vertical bar because the panel tracks the viewport height.
        WaveformPanel panel = new WaveformPanel(listener);
        return new JScrollPane(panel,
                                JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    }

    /**
     * Seven-phase cycle in which phases 0 to 3 are on and 4 to 6 off; at the 150 ms timer the
     * cursor shows for 600 ms and hides for 450 ms.
     */
    private static final boolean isBlinkOn(int phase) {
        return phase < 4;
    }

    //={ ATTRIBUTES }======================================================================
    private FskEditor  model;     // contains waves data

    private FskEditor.EditorListener listener;

    private int limit;            // upper zoom-out limit for current data

    /**
     * Zoom as a left shift: each step doubles the pixels per sample.
     */
    private int scale;
    /**
     * Shrink as a right shift applied after scale.
     */
    private int rateShift;
    /**
     * Clears the low scale bits of a pixel x so it lands on a sample boundary when zoomed in.
     */
    private int scaleMask;
    /**
     * Margins of one and two samples' worth of pixels at the current zoom, added around the clip
     * in paintComponent.
     */
    private int left;
    private int right;
    /**
     * A rateShift below lowThreshold selects the detailed drawing; from highThreshold up only
     * flag-four boundaries are drawn.
     */
    private int lowThreshold;
    private int highThreshold;
    private int width;            // total scaled data length

    /**
     * Sample index from which the overflow area is filled.
     */
    private int playhead;

    private Timer timer;
    private int blinkPhase;

    //-------------------------------------------------------------------------------------
    private int lastSampleRate = -1;

    /**
     *  Shift that maps a sample index to its chunk in the model's lookup tables.
     */
    private final static int BIT_GAP = 14;

    //-------------------------------------------------------------------------------------
    /**
     * Private Constructor.
     * Used by <b>createScrollPane()</b>.
     *
     * @param listener   receives cursor and selection changes
     */
    private WaveformPanel(FskEditor.EditorListener listener) {
        this.listener = listener;

        setOpaque(true);
        setBackground(BACKGROUND);
        // The panel takes the viewport size until setScale sets the data width.
        setPreferredSize(getPreferredScrollableViewportSize());

        // Fires actionPerformed every 150 ms once setPlaying(true) starts it.
        timer = new Timer(150, this);

        addMouseListener(this);
    }

    //-------------------------------------------------------------------------------------
    /**
     * Sets the Model for this View.
     *
     * @param  model     an <b>FskEditor</b> instance
     * @param  playhead  sample position from which the overflow area is drawn
     * @return the shrink shift minus the zoom scale
     */
    public final int attachModel(FskEditor model, int playhead) {
        this.model      = model;
        this.playhead = playhead;
        // Largest zoom shift that keeps length << scale within 31 bits; for 1,000,000 samples log2
        // is about 19.9, giving 31 - 20 = 11, and 1,000,000 << 11 is about 2.05e9, below 2^31.
        this.limit      = 31 - ((int) ( Math.log(model.pcmData.length) / Math.log(2.0)) + 1);

        int sampleRate = model.sampleRate;
        // The same sample rate keeps the user's zoom but recomputes width for the new data.
        if (sampleRate == lastSampleRate) {
            // Reapplying the current values clamps scale to the new limit and recomputes width.
            setScale(scale, rateShift);
        } else {
            // Higher sample rates start with a larger shrink shift. The thresholds that choose the
            // drawing mode in paintComponent move with them, and highThreshold is always
            // lowThreshold + 4.
            if (sampleRate > 96000) {
                    setScale(0, 4);
                    lowThreshold = 5;
             } else if (sampleRate > 48000) {
                    setScale(0, 3);
                    lowThreshold = 4;
            } else if (sampleRate > 24000) {
                    // 44100 Hz gives shrink 2 (four samples per pixel) and thresholds 3 and 7, so
                    // paintComponent starts in its detailed mode.
                    setScale(0, 2);
                    lowThreshold = 3;
            } else {
                    setScale(0, 1);
                    lowThreshold = 3;
            }
            highThreshold = lowThreshold + 4;
            this.lastSampleRate = sampleRate;
        }

        // Log2 of samples per pixel: shrink 2 at scale 0 returns 2, four samples per pixel, and a
        // negative result means several pixels per sample.
        return (rateShift - scale);
    }

    /**
     * Sets zoom factor.
     */
    public final void setScale(int scale, int shrink) {
        // Only the upper bound is checked. Scale 2 gives scaleMask ~3, left 4 and right 8; with
        // 1001 samples, scale 0 and shrink 2, width is (1000 >>> 2) + 1 = 251 pixels.
        if (scale > limit) scale = limit;
        this.scale = scale;
        this.rateShift = shrink;
        this.scaleMask = ((1 << scale) - 1) ^ -1;
        this.left =  1 << scale;
        this.right = 1 << (scale + 1);
        this.width = (((model.pcmData.length - 1) << scale)
                        >>> shrink) + 1;

        // Height 0 is left to the viewport, since the panel tracks its height; setSize applies the
        // new width at once rather than at the next layout.
        setPreferredSize(new Dimension(width, 0));
        setSize(getPreferredSize());
    }

    //-------------------------------------------------------------------------------------
    public final void clear() {
        // With no model, painting, cursor moves and region repaints return early.
        this.model = null;
    }

    //-------------------------------------------------------------------------------------
    public final void setPlaying(boolean play) {
        // Stopping resets the phase to 0, an on phase, so the cursor stays drawn while idle.
        if (play) timer.start();
        else
        {
            timer.stop();
            blinkPhase = 0;
        }
        refreshRegion();
    }

    //-------------------------------------------------------------------------------------

    public final void notifySelect(int pos, int startO, int endO) {

        if (model == null) return;
        // The range area is repainted before and after locateSample, so if the call moves
        // rangeStart or the range length, both the old and the new areas are redrawn.
        refreshRegion();
        int start = model.locateSample(pos);

        // Restarting the blink at phase 0 shows the cursor at its new place at once.
        blinkPhase = 0;
        refreshRegion();

       // The given offsets are passed through; the marker and mask indexes are reported as -1.
       listener.onEdit(start, startO, endO, -1, -1);
    }

    //-------------------------------------------------------------------------------------
    public final void setCursor(int pos) {

        if (model == null) return;
        refreshRegion();
        int start = model.locateSample(pos);

        blinkPhase = 0;
        refreshRegion();

        // model.currentIndex must be at least 1 here; the entry before it supplies startO.
        FskUtil.Node node = (FskUtil.Node) model.entries
                                        .get(model.currentIndex - 1);
        int startO = node.value;
        int startI = model.findLoopIndex(startO);
        int markerIndex = -1;
        int maskIndex = -1;
        // Takes the first marker covering pos, with pos in [me.pos, me.pos + me.len), and stops at
        // the first marker starting after pos, so the list must be sorted by pos; a marker at 100
        // of length 50 covers 100 to 149 but not 150.
        List list = model.markers;
        int n = list.size();
        if (n != 0)
            for (int index = 0; index < n; index++) {
                FskUtil.MarkedEntry me = (FskUtil.MarkedEntry) list.get(index);
                if (me.pos > pos) break;
                if (me.pos + me.len > pos) {
                    markerIndex = index;
                    break;
                }
            }

        // Masks are scanned the same way for maskIndex.
        list = model.masks;
        n = list.size();
        if (n != 0)
            for (int index = 0; index < n; index++) {
                FskUtil.PositionEntry se = (FskUtil.PositionEntry) list.get(index);
                if (se.pos > pos) break;
                if (se.pos + se.len > pos) {
                    maskIndex = index;
                    break;
                }
            }

        listener.onEdit(start, startO, startI, markerIndex, maskIndex);
    }


    //-------------------------------------------------------------------------------------
    private void refreshRegion() {
        if( model == null ) return;
        // The width adds two samples' worth of pixels, 2 << scale, so the cursor and trace at the
        // range's edges are redrawn too.
        repaint(new Rectangle((model.rangeStart << scale) >>> rateShift,
                0,
                ((model.getRangeLength() << scale) >>> rateShift)
                        + (2 << scale),
                getHeight()));
    }

    //-------------------------------------------------------------------------------------
    public final Dimension getPreferredScrollableViewportSize() {
        return new Dimension(960, 96);
    }

    /**
     * Returns a quarter of the visible width.
     */
    public final int getScrollableBlockIncrement(
                            Rectangle visibleRect, int orientation, int direction) {
        // A 960-pixel view scrolls 240 pixels per block.
        return visibleRect.width >>> 2;
    }

    /**
     * Returns a thirty-second of the visible width.
     */
    public final int getScrollableUnitIncrement(
                            Rectangle visibleRect, int orientation, int direction) {
        // A 960-pixel view scrolls 30 pixels per unit.
        return visibleRect.width >>> 5;
    }

    /**
     * Always follows the viewport height.
     */
    public final boolean getScrollableTracksViewportHeight() {
        return true;
    }

    /**
     * Never follows the viewport width; the panel scrolls horizontally.
     */
    public final boolean getScrollableTracksViewportWidth() {
        return false;
    }

//-------------------------------------------------------------------------------------

    /** Implements ActionListener, MouseListener */
    public final void actionPerformed(ActionEvent e) {
        // The phase advances modulo 7, and the range is repainted only when on/off flips, at 3→4
        // and 6→0, so most ticks repaint nothing.
        boolean wasOn = isBlinkOn(blinkPhase);
        blinkPhase = (++blinkPhase) % 7;
        if( wasOn ^ isBlinkOn(blinkPhase) ) {
            refreshRegion();
        }
    }

    public final void mousePressed(MouseEvent e) {
        if( !isEnabled() ) return;
        // Inverse of the pixel mapping: x 100 with rateShift 2 and scale 0 selects sample 400.
        setCursor((e.getX() << rateShift) >>> scale);
    }

    public final void mouseReleased(MouseEvent e) {}
    public final void mouseClicked(MouseEvent e) {}
    public final void mouseEntered(MouseEvent e) {}
    public final void mouseExited (MouseEvent e) {}

//-------------------------------------------------------------------------------------

    protected final void paintComponent(Graphics g) {
        // Clears to the black background first; with no model only that is shown.
        super.paintComponent(g);
        if( model == null ) return;

        byte[] bytes = model.pcmData;
        FskUtil.LogLine[] infoLines = model.lines;

        Rectangle clip = g.getClipBounds();
        int height = getHeight();

        // From the top come a 16-pixel band for masks, the trace area, and a 16-pixel band for
        // spans ending at agcBottom; yScale maps 0..255 onto height - 32 pixels. Height 96 gives
        // yScale 0.25, agcBottom 80 and centerY 48, so the value 0x80 lands on the centre line (80
        // - 32 = 48).
        int dataBottom = height;
        int agcBottom  = dataBottom - 16;
        int centerY    = height / 2;
        double yScale  = (height - 32) / 256.0;

        // The clip is widened to sample boundaries, by one sample on the left and two on the
        // right, so lines entering and leaving the clip are drawn; scale 2 and clip.x 13 give left
        // 12 - 4 = 8.
        int left  = ((clip.x & scaleMask) - this.left);
        if( left < 0 ) left = 0;
        // + binds tighter than &, so the mask applies to clip.x + clip.width.
        int right = (clip.x + clip.width & scaleMask) + this.right;

        // Sample range covered by the widened clip, through the inverse mapping.
        int start = (left  << rateShift) >>> scale;
        int end   = (right << rateShift) >>> scale;

        if (right > width) right = width;
        if (end   > bytes.length) end = bytes.length;

        int threshold = (int) (yScale * 12.0);
        int halfThreshold = (int) (yScale * 6.0);

        // AGC or SNR Region
        int in = model.lineToChunk[start >>> BIT_GAP];
        if (in >= 0)
            for (; in < infoLines.length; in++) {
                FskUtil.LogLine line = infoLines[in];
                // Lines are taken as sorted by pos: the loop stops at the first line starting past
                // the view and skips lines ending before it.
                if (line.pos > end) break;
                else if (line.endPos < start) continue;

                int x = (line.pos << scale) >>> rateShift;
                int w  = ((line.endPos - line.pos) << scale) >>> rateShift;
                // A span shorter than one pixel still gets one.
                if( w == 0 ) w = 1;

                // Type 3 fills the full height in its flag's colour.
                if (line.type == 3) {
                    g.setColor(PALETTE[line.flag]);
                    g.fillRect(x, 0, w, height);

                } else {
                    // Type 2 consumes the following line, whose span is filled full height in its
                    // own flag colour, while this line's span gets a grey block in the bottom
                    // band; a type 2 line must therefore not be the last line.
                    if (line.type == 2) {
                        // the following line belongs to this one
                        in++;
                        FskUtil.LogLine nextLine = infoLines[in];
                        int w2 = ((nextLine.endPos - nextLine.pos) << scale) >>> rateShift;
                        if( w2 == 0 ) w2 = 1;
                        g.setColor(PALETTE[nextLine.flag]);
                        g.fillRect((nextLine.pos << scale) >>> rateShift, 0, w2, height);

                        g.setColor(SPAN_FILL);
                        g.fillRect(x, agcBottom, w, 16);
                    }

                    // Type 4 marks its span red in the bottom band only.
                    if (line.type == 4) {
                        g.setColor(RED);
                        g.fillRect(x, agcBottom, w, 16);
                    }
                }
            } // for SIGNAL_LINE_INFO

        // This is drawn after the spans and before the trace. Once the view reaches past the
        // playhead, everything from there to the end of the data is red.
        if (end > this.playhead)
        {
            g.setColor(OVERFLOW_COLOR);
            g.fillRect((this.playhead << scale) >>> rateShift, 0, width - ((this.playhead << scale) >>> rateShift), height);
        }

        // agc span region and guide lines
        g.setColor(GRID_GRAY);
        // The line at y 16 closes the top band.
        g.drawLine(left, 16, right, 16);
        g.drawLine(left, centerY + threshold, right, centerY + threshold);
        g.drawLine(left, centerY - threshold, right, centerY - threshold);
        g.drawLine(left, centerY + halfThreshold, right, centerY + halfThreshold);
        g.drawLine(left, centerY - halfThreshold, right, centerY - halfThreshold);

        g.drawLine(left, agcBottom, right, agcBottom);

        g.setColor(CENTER_LINE);
        g.drawLine(left, centerY, right, centerY);

        List entries = model.entries;
        // chunkToLine gives an entry index at or before start. The loop stops one past the first
        // entry with pos greater than start, and stepping back two leaves the last entry at or
        // before it. With entries at 0, 100 and 200, start 150 and a chunk index of 0, the loop
        // ends with in at 3, and 3 - 2 = 1 is the entry at 100. The chunk's entry must have pos ≤
        // start, and a later entry must exist.
        int lineLength = entries.size();
        in = model.chunkToLine[start >>> BIT_GAP];

        // skip to the last entry at or before the first visible sample
        while (((FskUtil.Node) entries.get(in++)).pos <= start);
        in -= 2;

        FskUtil.Node prev;
        // prev and p form consecutive pairs, and each segment runs from prev.pos to p.pos.
        FskUtil.Node p = (FskUtil.Node) entries.get(in++);
        // Detailed mode draws every boundary, the blank fills, the full trace and a cursor bar.
        if (rateShift < lowThreshold) {
            for (int s = in; s < lineLength; s++) {
                prev = p;

                // The check uses p before it is replaced, so the segment that crosses end is still
                // drawn.
                if (p.pos > end) break;

                p = (FskUtil.Node) entries.get(s);
                if (p.pos < start) continue;

                int from0 = prev.pos;
                int from  = (from0 << scale) >>> rateShift;
                boolean blank = (prev.text.equals("blank") || prev.text.equals("noiz"));
                // Segments opened by a "blank" or "noiz" entry are filled in two 15-pixel strips,
                // one under the top band and one just above agcBottom; the +1 on z makes
                // neighbouring fills meet.
                if (blank) {
                    g.setColor(BLANK_FILL);

                    int z = (((p.pos - from0) << scale) >>> rateShift) + 1;
                    g.fillRect(from, 17, z, (16 - 1));
                    g.fillRect(from, dataBottom - 32 + 1, z, (16 - 1));
                }

                // Flag eight takes precedence over flag four; any other boundary is grey.
                if( prev.hasFlagEight() ) g.setColor(LIGHT_GRAY);
                else if( prev.hasFlagFour() )  g.setColor(MAGENTA);
                else g.setColor(GRAY);
                g.drawLine(from, 0, from, dataBottom);
            } // for entries

            // With at most one pixel per sample, a polyline runs through every sample. It starts
            // from the sample before start so the trace joins the part left of the clip, or from
            // the bottom of the trace area at sample 0.
            if (scale - rateShift <= 0) {
                int i = start;
                int cursor;
                int maxY;
                if (start == 0) {
                    cursor = 0;
                    maxY = agcBottom;
                } else {
                    cursor = (i - 1) >>> rateShift;
                    maxY = agcBottom - (int) ((bytes[i - 1] & 0xFF) * yScale);
                }
                g.setColor(TRACE_COLOR);
                do {
                    // Java evaluates arguments left to right, so the old cursor and maxY are the
                    // line's start before each is set to the new point.
                    g.drawLine(cursor, maxY, cursor = i >>> rateShift,
                            maxY = agcBottom - (int) ((bytes[i] & 0xFF) * yScale));
                }
                while (++i < end);
            } else {
                // zoomed in: one point marker per sample
                int step = 1 << scale;
                // Each sample gets a 3×3 box and a line to the next point, step pixels on; the box
                // for the last point is drawn after the loop.
                int i = start;
                int x0 = left - step;
                int maxY = (i == 0) ? agcBottom
                        : (agcBottom - (int) ((bytes[i - 1] & 0xFF) * yScale));
                g.setColor(TRACE_COLOR);
                do {
                    g.drawRect(x0 - 1, maxY - 1, 2, 2);
                    g.drawLine(x0, maxY, x0 += step,
                            maxY = agcBottom - (int) ((bytes[i] & 0xFF) * yScale));
                }
                while (++i < end);
                g.drawRect(x0 - 1, maxY - 1, 2, 2);
            }

            // While the blink is on and the range overlaps the view, an 8-pixel bar at the bottom
            // spans the range and is at least one pixel wide.
            if( isBlinkOn(blinkPhase) )
            {
                int from  = model.rangeStart;
                int z = model.getRangeLength();
                if (from < end && from + z > start) {
                    g.setColor(CURSOR_COLOR);
                    int rangeWidth = (z << scale) >>> rateShift;
                    if (rangeWidth == 0) rangeWidth = 1;

                    g.fillRect((from << scale) >>> rateShift, dataBottom - 8, rangeWidth, 8);
                } // cursor draw
            }
        } else {
            // At or above highThreshold only flag-four boundaries are drawn, in magenta; between
            // the thresholds, flag-eight and flag-four boundaries are drawn and the rest are
            // skipped.
            if (rateShift >= highThreshold) {
                for (int s = in; s < lineLength; s++) {
                    prev = p;

                    if (p.pos > end) break;

                    p = (FskUtil.Node) entries.get(s);
                    if (p.pos >= start && prev.hasFlagFour()) {
                        g.setColor(MAGENTA);
                        int z = prev.pos >>> rateShift;
                        g.drawLine(z, 0, z, dataBottom);
                    }
                } // p = NODES
            } else { // AS IS
                for (int s = in; s < lineLength; s++) {
                    prev = p;

                    if (p.pos > end) break;

                    p = (FskUtil.Node) entries.get(s);
                    if (p.pos < start) continue;

                    if( prev.hasFlagEight() ) g.setColor(LIGHT_GRAY);
                    else if( prev.hasFlagFour() )  g.setColor(MAGENTA);
                    else continue;

                    int z = prev.pos >>> rateShift;
                    g.drawLine(z, 0, z, dataBottom);
                } // p = NODES
            }

            // zoomed out: every (step)th sample only
            int step = 1 << rateShift - 2;
            int i = start & ~step;
            if (i < 0) i = 0;

            // The first line starts from the point one step back, or from the bottom of the trace
            // area near the start of the data.
            int cursor = (i < step) ? 0 : ((i - step) >>> rateShift);
            int maxY = (i < step) ? agcBottom
                    : (agcBottom - (int) ((bytes[i - step] & 0xFF) * yScale));

            g.setColor(TRACE_COLOR);
            do {
                g.drawLine(cursor, maxY, cursor = i >>> rateShift,
                        maxY = agcBottom - (int) ((bytes[i] & 0xFF) * yScale)
                );
            } while ((i += step) < end);

            int from;
            // Coarse cursor: a single white vertical line at rangeStart while the blink is on and
            // rangeStart is in view.
            if( isBlinkOn(blinkPhase)
                    && (from = model.rangeStart) < end
                    && from >= start ) {
                g.setColor(CURSOR_COLOR);
                int x = (from << scale) >>> rateShift;

                g.drawLine(x, 0, x, dataBottom);
            }
        }

        // "tip position/selection range"

        List list = model.markers;
        int n = list.size();
        FskUtil.MarkedEntry me;
        g.setColor(WHITE);
        for (int index = 0; index < n; index++) {
            me = (FskUtil.MarkedEntry) list.get(index);
            if (me.pos >= end) break;
            if (me.pos + me.len < start) continue;
            int z = ((me.len << scale) >>> rateShift) + 1;
            g.fillRect((me.pos << scale) >>> rateShift,
                    9, z, 32 - 9);
            g.fillRect((me.pos << scale) >>> rateShift,
                    dataBottom - 32, z, 32 - 9);
        }

        // Masks fill the top 16-pixel band yellow.
        list = model.masks;
        n = list.size();
        FskUtil.PositionEntry se;
        g.setColor(YELLOW);
        for (int index = 0; index < n; index++) {
            se = (FskUtil.PositionEntry) list.get(index);
            if (se.pos >= end) break;
            if (se.pos + se.len < start) continue;
            int z = ((se.len << scale) >>> rateShift) + 1;
            g.fillRect((se.pos << scale) >>> rateShift,
                    0, z, 16);
        }

        // bars between flagged masks
        int barStart = -1;
        // Bars are 8 pixels high in the same yellow. Each flag in a mask's node text closes an
        // open bar, spanning from barStart to this mask's pos, and a nonzero getFlagChar opens a
        // new bar at the mask's end. A flagged mask at 100 of length 20 opens a bar at 120, and
        // the next mask with a flag, at 300, closes it from 120 to 300.
        for( int index = 0; index < n; index++ )
        {
            se = (FskUtil.PositionEntry) list.get(index);
            String text = se.node.text;
            int slash = -1;
            while( (slash = text.indexOf('/', slash + 1)) >= 0 ) {
                // A '/' counts as a flag only at index 0 or right after ','; "a,/x" has one and
                // "a/x" has none.
                if( slash > 0 ) {
                    if( text.charAt(slash - 1) != ',' ) continue;
                }

                char c = FskUtil.getFlagChar(text, slash + 1);

                if (barStart != -1) {
                    int x1 = (((se.pos - barStart) << scale) >>> rateShift) + 1;
                    // The bar is drawn only when the closing mask lies at or after start.
                    if( se.pos >= start )
                        g.fillRect(((barStart << scale) >>> rateShift),
                                0, x1, 8);

                    barStart = -1;
                }
                if (c != 0) barStart = (se.pos + se.len);
            }

            // Checked after the mask is processed, so the first mask past the view can still close
            // a bar that reaches into it.
            if (se.pos >= end) break;
        }

        if (barStart != -1) {
                // - binds tighter than <<, so this is (bytes.length - barStart) << scale. A bar left
                // open runs to the end of the data.
                int x1 = ((bytes.length - barStart << scale) >>> rateShift) + 1;

                g.fillRect(((barStart << scale) >>> rateShift), 0, x1, 8);
        }

    }

}
