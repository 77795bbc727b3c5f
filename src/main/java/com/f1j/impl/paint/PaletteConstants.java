package com.f1j.impl.paint;

/**
 * Palette indices run from 0 up to 0x51; the named colors starting at 0x8000 lie in a separate
 * range above them. kNumUserDefinedColors works out to 0x3f - 8 + 1 = 56.
 */
public interface PaletteConstants {
	/**
	 * The first user defined palette entry is 8.
	 */
	int kFirstUserDefinedColor = 8;
	/**
	 * User defined colors are from 8 to 0x3f ( so there are 56 colors ).
	 */
	int kLastUserDefinedColor = 0x3f;
	/**
	 * Number of user defined colors.
	 */
	int kNumUserDefinedColors = kLastUserDefinedColor - kFirstUserDefinedColor + 1;
	/**
	 * Text in a window.
	 */
	int kWindowText = 0x40;
	/**
	 * Window background.
	 */
	int kWindow = 0x41;
	/**
	 * A control background.
	 */
	int kControl = 0x43;
	/**
	 * Text color for a border around/below a chart.
	 */
	int kChartBorderText = 0x4d;
	/**
	 * Drawing color for a chart background.
	 */
	int kChartAreaBackground = 0x4e;
	/**
	 * Drawing color for a chart border.
	 */
	int kChartBorderLine = 0x4f;
	/**
	 * Background color for tooltip.
	 */
	int kToolTip = 0x50;
	/**
	 * Text color for a tooltip.
	 */
	int kToolTipText = 0x51;
	/**
	 * Drawing color for a text.
	 */
	int kFontText = 0x7fff;
	/**
	 * Black.
	 */
	int kBlack = 0x8000;
	/**
	 * White.
	 */
	int kWhite = 0x8001;
	/**
	 * Red.
	 */
	int kRed = 0x8002;
	/**
	 * Green.
	 */
	int kGreen = 0x8003;
	/**
	 * Blue.
	 */
	int kBlue = 0x8004;
	/**
	 * Gray.
	 */
	int kGray = 0x8005;
	/**
	 * Light gray.
	 */
	int kLightGray = 0x8006;
	/**
	 * Yellow.
	 */
	int kYellow = 0x8007;
	/**
	 * Cyan.
	 */
	int kCyan = 0x8008;
	/**
	 * Magenta.
	 */
	int kMagenta = 0x8009;
	/**
	 * Navy blue.
	 */
	int kNavy = 0x800a;
	/**
	 * Control text color.
	 */
	int kControlText = 0x800b;
	/**
	 * These continue the 0x8000 sequence with no gaps, through 0x801a.
	 */
	int kControlLtHighlight = 0x800c;
	int kControlDkShadow = 0x800d;
	int kControlShadow = 0x800e;
	int kControlHighlight = 0x800f;
	int kTextHighlight = 0x8010;
	int kCellHighlight = 0x8011;
	int kPickerHighlight = 0x8012;
	int kTextHighlightText = 0x8013;
	int kControlLight = 0x8014;
	int kHighlightBase = 0x8015;

	/**
	 * kPickerHighlightLight and kPickerHighlightDark extend the same sequence after
	 * kHighlightBase.
	 */
	int kPickerHighlightLight = 0x8016;		// color to use in the light highlight gradient on custom pickers
	int kPickerHighlightDark = 0x8017;		// color to use in the dark highlight gradient on custom pickers

	/**
	 * kControlBorder, kDocumentControl and kDocumentControlAlternate are the last three entries of
	 * the 0x8000 sequence.
	 */
	int kControlBorder = 0x8018;				// used to draw a border around controls
	int kDocumentControl = 0x8019;				// used to draw the background of spreadsheet controls
	int kDocumentControlAlternate = 0x801a;		// used to draw the background of spreadsheet controls (alternate)

	/**
	 * Low color palette that Excel uses.
	 * Use this color value with getRGB to get the system palette for 
	 * Excel files ( Excel uses it's own palette ).
	 */
	final static int[] s_defaultLowColors = {
		0x0000000, 0x0FFFFFF, 0x0FF0000, 0x000FF00, 0x00000FF, 0x0FFFF00, 0x0FF00FF, 0x000FFFF,  
		0x0000000, 0x0FFFFFF, 0x0FF0000, 0x000FF00, 0x00000FF, 0x0FFFF00, 0x0FF00FF, 0x000FFFF,  
		0x0800000, 0x0008000, 0x0000080, 0x0808000, 0x0800080, 0x0008080, 0x0C0C0C0, 0x0808080,  
		0x09999FF, 0x0993366, 0x0FFFFCC, 0x0CCFFFF, 0x0660066, 0x0FF8080, 0x00066CC, 0x0CCCCFF,  
		0x0000080, 0x0FF00FF, 0x0FFFF00, 0x000FFFF, 0x0800080, 0x0800000, 0x0008080, 0x00000FF,  
		0x000CCFF, 0x0CCFFFF, 0x0CCFFCC, 0x0FFFF99, 0x099CCFF, 0x0FF99CC, 0x0CC99FF, 0x0FFCC99,  
		0x03366FF, 0x033CCCC, 0x099CC00, 0x0FFCC00, 0x0FF9900, 0x0FF6600, 0x0666699, 0x0969696,  
		0x0003366, 0x0339966, 0x0003300, 0x0333300, 0x0993300, 0x0993366, 0x0333399, 0x0333333,
		0x0000000, 0x0FFFFFF, 0xFFFFFFFF, 0x0808080, 0x0000000, 0x0000000, 0x0000000, 0xFFFFFFFF,
		0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x0000000, 0x0FFFFFF, 0x0000000,
		0x0FFFFE1, 0x0000000
	};
	/**
	 * High color palette that Excel uses.
	 * Use this color value with getRGB to get the system palette for Excel files ( Excel uses it's own palette ).
	 */
	final static int[] s_defaultHighColors = { 
		0x0000000, 0x0000000, 0x0FFFFFF, 0x0FF0000, 0x000FF00, 0x00000FF, 0x0808080, 0x0C0C0C0, 
		0x0FFFF00, 0x000FFFF, 0x0FF00FF, 0x00000C0, 0x0C0C0C0, 0x0404040, 0x0404040, 0x0404040, 
		0x0808080, 0x0316AC5, 0x0B6CAE9, 0x0FFC36B, 0x0FFFFFF, 0x0D2D2D2, 0x0316AC5, 0x0FFEFC6, 
		0x0FF8239, 0x0000000, 0x0DAE6FE, 0x0E3E8EB };
}
