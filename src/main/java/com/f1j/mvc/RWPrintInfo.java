/*
 * Declares a getter and a setter for each print setting: paper size, scale, fitting to pages, page
 * numbering, orientation, color, reading direction, centering, copies, resolution and six margins.
 * It extends Disposable, so whoever holds an implementation can release it through dispose.
 */
package com.f1j.mvc;

import com.f1j.util.Disposable;

/**
 * The print settings as the readers and writers of documents see them. Margins are in inches.
 * The setters store the value as it is read and mark nothing as modified.
 */
public interface RWPrintInfo extends Disposable
{
    /**
     * The paper size is a short code, not a pair of dimensions.
     */
    short getPaperSize();

    void setPaperSize(short paperSize);

    int getScale();

    void setScale(int scale);

    boolean isFitToPage();

    void setFitToPage(boolean fitToPage);

    /**
     * The fit-to counts are numbers of pages, held apart from the isFitToPage flag.
     */
    int getFitToWidth();

    void setFitToWidth(int pages);

    int getFitToHeight();

    void setFitToHeight(int pages);

    /**
     * The first page number is stored beside the auto-numbering flag, and neither setter changes
     * the other.
     */
    int getFirstPageNumber();

    void setFirstPageNumber(int pageNumber);

    boolean isAutoPageNumbering();

    void setAutoPageNumbering(boolean auto);

    boolean isLandscape();

    void setLandscape(boolean landscape);

    boolean isNoColor();

    void setNoColor(boolean noColor);

    boolean isLeftToRight();

    void setLeftToRight(boolean leftToRight);

    boolean isHorizontalCentered();

    void setHorizontalCentered(boolean centered);

    boolean isVerticalCentered();

    void setVerticalCentered(boolean centered);

    int getNumberOfCopies();

    void setNumberOfCopies(int copies);

    /**
     * Resolution is stored per axis as a short.
     */
    short getHorizontalDPI();

    void setHorizontalDPI(short dpi);

    short getVerticalDPI();

    void setVerticalDPI(short dpi);

    double getLeftPageMargin();

    void setLeftPageMargin(double margin);

    double getRightPageMargin();

    void setRightPageMargin(double margin);

    double getTopPageMargin();

    void setTopPageMargin(double margin);

    double getBottomPageMargin();

    void setBottomPageMargin(double margin);

    /**
     * Header and footer margins are stored apart from the four page margins.
     */
    double getHeaderPageMargin();

    void setHeaderPageMargin(double margin);

    double getFooterPageMargin();

    void setFooterPageMargin(double margin);
}
