package com.f1j.mvc;

import com.f1j.util.F1Exception;

import java.awt.print.PageFormat;

/**
 * What a print job asks of the object being printed: the pages and their format, the paper,
 * margins and orientation (sizes in points), the range of pages and the number of copies, and
 * the printing of each page. It is told when the job has finished.
 */
public interface PrintCallback<DC extends com.f1j.impl.paint.DC>
{
	public int getNumPages(DC dc);

	public void print(DC dc, int pageIndex);

	public void getPageFormat(int pageIndex, PageFormat pageFormat) throws IndexOutOfBoundsException;

	/**
	 * The job has finished; reason is null, or what ended it.
	 */
	public void finished(Throwable reason);

	public int getStartPage();

	public void setStartPage(int page);

	public int getEndPage();

	public void setEndPage(int page);

	public int getNumCopies();

	public void setNumCopies(int copies);

	public double getLeftMargin();

	public void setLeftMargin(double gap);

	public double getRightMargin();

	public void setRightMargin(double gap);

	public double getTopMargin();

	public void setTopMargin(double gap);

	public double getBottomMargin();

	public void setBottomMargin(double gap);

	public double getPaperWidth();

	public void setPaperWidth(double points) throws F1Exception;

	public double getPaperHeight();

	public void setPaperHeight(double points) throws F1Exception;

	/**
	 * 1 for landscape, 0 for portrait.
	 */
	public int getOrientation();

	public void setOrientation(int orient);

	public boolean isModified();

	public void setModified(boolean modified);
}
