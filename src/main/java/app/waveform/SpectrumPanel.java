/*
 * Draws up to 256 unsigned samples twice: a linear trace in the band from y 65 to 97 and a
 * logarithmic trace in the band from y 0 to 64. Static tables map each sample value to its Y in
 * both bands once. setSamples copies table lookups into the per-panel level arrays and repaints.
 * paintComponent then draws the bands, fixed guide lines and the two polylines from those arrays.
 */
package app.waveform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Arrays;

import javax.swing.JPanel;

public final class SpectrumPanel extends JPanel {
    /**
     * Y coordinate of the linear trace for each unsigned sample value.
     */
    private static final int[] LINEAR_LEVELS_TABLE = new int[256];

    /**
     * Y coordinate of the logarithmic trace for each unsigned sample value.
     */
    private static final int[] LOG_LEVELS_TABLE = new int[256];

    static {
        // Log trace: values far from 0x80 sit near 0 or 64 and values next to 0x80 sit near 32;
        // 255 maps to 0, 129 to 27, 128 to 32, 127 to 37 and 0 to 64.
        double dblDB = Math.log( 1 / 128.0 );
        for( int i = 0; i < LINEAR_LEVELS_TABLE.length;
                i++ ) {
            double dbPointY;
            // Linear trace: 255 maps to 65, 128 to 81 (the grey midline) and 0 to 97.
            LINEAR_LEVELS_TABLE[ i] = 65
                    + (int) Math.round( (255 - i) * 0.125 );
            if( i < 128 )
            {
                dbPointY = (128 * Math.log( 0.0078125 * (129 - i) ) / dblDB );

                LOG_LEVELS_TABLE[ i] = 64
                        - ((int) Math.round (dbPointY) >>> 2);
            }
            else if (i == 128)
            {
                LOG_LEVELS_TABLE[ i] = 32;
            }
            else
            {
                dbPointY = 128 * Math.log( 0.0078125 * (i - 127) ) / dblDB;
                LOG_LEVELS_TABLE[ i] = 0
                        + ((int) Math.round (dbPointY) >>> 2);
            }
        }
    }

    private static final Color POSITIVE_COLOR = new Color( 0x008000 );
    private static final Color NEGATIVE_COLOR = new Color( 0x800000 );

    // green guide lines
    private static final int LINE_G1 = LOG_LEVELS_TABLE[ 255 - 115 ];

    private static final int LINE_G2 = LOG_LEVELS_TABLE[ 255 - 139 ];

    // red guide lines
    private static final int LINE_R1 = LOG_LEVELS_TABLE[ 255 - 121 ];
    private static final int LINE_R2 = LOG_LEVELS_TABLE[ 255 - 133 ];

    private boolean active;
    private int[] linearLevels;
    private int[] logLevels;

    public SpectrumPanel() {
        setPreferredSize(new Dimension(256, 97));

        linearLevels = new int[256];
        // Both traces show a flat midline until the first setSamples call.
        Arrays.fill(linearLevels, LINEAR_LEVELS_TABLE[128]);

        logLevels = new int[256];
        Arrays.fill(logLevels, LOG_LEVELS_TABLE[128]);
    }

    public final void setSamples(byte[] samples, int length, boolean active) {
        this.active = active;

        // Samples past 256 are ignored; with fewer samples, entries beyond length keep their
        // earlier levels.
        length = (length > LINEAR_LEVELS_TABLE.length)
                ? LINEAR_LEVELS_TABLE.length : length;
        for( int i = 0, value; i < length; i++ ) {
            value = samples[i] & 0xFF;
            linearLevels[i] = LINEAR_LEVELS_TABLE[value];
              logLevels[i]  =   LOG_LEVELS_TABLE[value];
        }

        repaint();
    }

    protected final void paintComponent(Graphics g) {
        int i = 0, prevY, y;

        g.setColor( Color.DARK_GRAY );
        g.fillRect( i, 65, 256, 32 );

        g.setColor( Color.GRAY );
        g.drawLine( i, 81, 256, 81 );

        g.setColor( Color.BLACK );
        g.fillRect( i, 0, 256, 65 );

        g.setColor( Color.DARK_GRAY );
        g.drawLine( i, 32, 256, 32 );

        g.setColor( POSITIVE_COLOR );
        g.drawLine( i, LINE_G1, 256, LINE_G1 );
        g.drawLine( i, LINE_G2, 256, LINE_G2 );
        g.setColor( NEGATIVE_COLOR );
        g.drawLine( i, LINE_R1, 256, LINE_R1 );
        g.drawLine( i, LINE_R2, 256, LINE_R2 );

        g.setColor( active ? Color.GREEN : Color.GRAY );
        // Both indexes advance together, joining point i-1 to point i for 255 segments per trace.
        y = i  = 0;
        int i1 = 0;
		do {
            prevY = linearLevels[i];
            y = linearLevels[ ++i ];
            g.drawLine( i - 1, prevY, i, y );

            prevY = logLevels[ i1];
            y = logLevels[ ++i1 ];
            g.drawLine( i1 - 1, prevY, i1, y );
		} while( i < linearLevels.length - 1 );
	}
}
