package com.f1j.swing.common;

import com.f1j.mvc.PrintCallback;
import com.f1j.util.F1Exception;
import com.f1j.util.F1PrintException;
import com.f1j.util.Group;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.util.ArrayList;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows the callback's pages instead of printing them: each page is painted as it prints, at the
 * screen's resolution, into an image, and the images are shown one below the other in a modal
 * window of the owner's.
 */
public class PreviewJob extends PrintJob
{
	public PreviewJob(PrintCallback<DC> callback, Object oOwner, com.f1j.mvc.Adapter adapter, Group group)
	{
		super(callback, oOwner, adapter, group, null);
	}

	public void filePrint(boolean bDialog, boolean bFile, PrintRequestAttributeSet aset) throws F1Exception
	{
		ArrayList<BufferedImage> pages;
		try
		{
			pages = paintPages();
		}
		catch (PrinterException e)
		{
			throw new F1PrintException(e);
		}
		cleanup(null);

		JPanel panel = new JPanel(new GridLayout(0, 1, 8, 8));
		for (BufferedImage page : pages)
		{
			panel.add(new JLabel(new ImageIcon(page)));
		}
		JDialog dialog = new JDialog(((Adapter) m_adapter).getParentFrame(m_cmpOwner), true);
		dialog.getContentPane().add(new JScrollPane(panel));
		dialog.pack();
		Rectangle screen = dialog.getGraphicsConfiguration().getBounds();
		dialog.setSize(Math.min(dialog.getWidth(), screen.width), Math.min(dialog.getHeight(), screen.height));
		dialog.setLocationRelativeTo(m_cmpOwner);
		try
		{
			m_adapter.doModal(dialog);
		}
		finally
		{
			dialog.dispose();
		}
	}

	/**
	 * Paints every page on white into an image of the page's size at the screen's resolution.
	 */
	ArrayList<BufferedImage> paintPages() throws F1PrintException, PrinterException
	{
		double scale = DC.getScreenResolution(m_cmpOwner) / 72.0;
		ArrayList<BufferedImage> pages = new ArrayList<BufferedImage>();
		m_group.getLock();
		try
		{
			setupPage();
			for (int i = 0; i < getNumberOfPages(); i++)
			{
				PageFormat pageFormat = getPageFormat(i);
				BufferedImage page = new BufferedImage((int) (pageFormat.getWidth() * scale),
													   (int) (pageFormat.getHeight() * scale),
													   BufferedImage.TYPE_INT_RGB);
				Graphics2D g2d = page.createGraphics();
				try
				{
					g2d.setColor(Color.white);
					g2d.fillRect(0, 0, page.getWidth(), page.getHeight());
					g2d.scale(scale, scale);
					print(g2d, pageFormat, i);
				}
				finally
				{
					g2d.dispose();
				}
				pages.add(page);
			}
		}
		finally
		{
			m_group.releaseLock();
		}
		return pages;
	}
}
