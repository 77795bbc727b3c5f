/*
 * Keeps a book's autofill lists as Items entries of an Array, seeded in the constructor from
 * resource strings and edited through addItems, setItems and deleteItems. tryToFill asks
 * lookForAutoFill for the list whose items match the last filled cell and the cells before it. It
 * then writes the following items into the target cells, wrapping around the list. If no list
 * gives a long enough run, an F1Exception is thrown.
 */
package com.f1j.ss;

import com.f1j.util.Array;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;
import com.f1j.util.Mutable;
import com.f1j.util.WeightTable;

public class AutoFiller extends Array
{
    public void addItems(String s)
    {
        setItems(getSize(), s);
    }

    public void deleteItems(int i)
    {
        delete(i, 1);
        shrink();
    }

    public String getItems(int i)
    {
        return new String(((com.f1j.util.Items)m_objects[i]).m_items);
    }

    public void setItems(int i, String s)
    {
        // Built with the weight table of the book's group and the default locale's autofill
        // separator; the slot is grown and cleared before the entry is stored.
        com.f1j.util.Items items = new com.f1j.util.Items(WeightTable.getWeightTable(m_book.getGroup()),  Locale.getDefaultBasicLocaleInfo().m_ctAutoFillSeparator);
        items.setItems(s);
        growSize(i+1);
        clear(i);
        m_objects[i] = items;
    }

	public Mutable newInstance(com.f1j.util.CopyInfo info)
	{
		CopyInfo ci = (CopyInfo)info;

        // A copy between books is tied to the destination book; the constructor builds it, so it
        // starts with the resource lists only.
        return new AutoFiller(
            ci.isCopyBetweenBooks() ? ci.getDstBook() : m_book);
	}

	AutoFiller(Book book)
	{
        super(com.f1j.util.Items.class);

        m_book = book;

        Resources res = Resources.getResources(m_book.getGroup());

        // resource ids of the built-in autofill lists
        int[] ids1 =
            {
                1073741874,
                1073741875,
                1073741876,
                1073741877,
                1073741878,
                1073741879,
                1073741880,
                1073741881,
                1073741882,
                1073741883,
                1073741884,
                1073741885
            };

        for (int i = 0; i < ids1.length; ++i)
        {
            String s = res.getString(ids1[i]);

            // A resource string that is exactly ';' is not added as a list.
            if (!s.equals(";"))
                addItems(s);
        }
	}

    void tryToFill(Sheet sheet, int r, int c, int autoFillRows, int autoFillCols, int dr, int dc, int min)
		throws F1Exception
    {
        com.f1j.util.Items[] items    = new com.f1j.util.Items[1];
        int[]   position = new int[1];
        int[]   lengthOfFound = new int[1];
        // min is the shortest run accepted; with a run of 2 and min 3, nothing is written.
        if (lookForAutoFill(sheet, r, c, items, position, lengthOfFound, dr, dc) && lengthOfFound[0] >= min)
        {
		    int n = items[0].getNrItems();
		    do
		    {
			    // Rows are filled first, one step down per cell; columns are filled only once no
			    // rows remain.
			    if (autoFillRows > 0)
			    {
				    r++;
				    autoFillRows--;
			    }
			    else
			    {
				    c++;
				    autoFillCols--;
			    }

                sheet.setText(r, c, items[0].getItem(position[0]));

			    // With 3 items and position 2, the next cells get items 2, 0 and 1.
			    position[0]= (position[0] + 1) % n;

		    } while ((autoFillRows | autoFillCols) != 0);
        }
        else
        {
            throwF1Exception((short)1);
        }
    }

	boolean lookForAutoFill(Sheet sheet, int lastFilledRow, int lastFilledCol, com.f1j.util.Items[] lastTabFound, int[] posInLastFound,
        int[] lenghtOfFound, int dr, int dc) throws F1Exception
	{
		Cell pCell = sheet.getCell(lastFilledRow, lastFilledCol);
        com.f1j.util.Items items = null;
		int         position = 0;
		int         max = 0;

		if (pCell != null && pCell.isText())
		{
			String  cellText = pCell.m_text.toString();

			for (int i = 0; i < getSize(); i++)
			{
                com.f1j.util.Items tabTmp = (com.f1j.util.Items)m_objects[i];
                int        n = tabTmp.getNrItems();
                for (int j = 0; j < n; j++)
                {
                    // Only the first item in each list that equals the cell text is tried, because
                    // of the break below.
                    if (tabTmp.equalsItem(cellText, j))
                    {
                        int         r = lastFilledRow;
                        int         c = lastFilledCol;
                        int         len = 1; // 1 for current OK
                        int         jj = j;
                        // The backward walk takes at most the larger of dr and dc steps, going up
                        // when dr is non-zero and left otherwise.
                        int         maxStep = dr > dc ? dr : dc;

                        while (len < n)
                        {
                            if (maxStep-- <= 0) // limit search in autofill
                                break;
                            if (dr != 0)
                                r--;
                            else
                                c--;

                            pCell = sheet.getCell(r, c);
                            if (pCell == null)
                                break;
                            if (!pCell.isText())
                                break;

                            // previous item in the list, wrapping around
                            if (jj == 0)
                                jj = n;
                            jj--;

                            if(!tabTmp.equalsItem(pCell.m_text, jj))
                                break;

                            ++len;
                        }

                        // Only a longer run replaces the best, so ties keep the earlier list; with
                        // n items a match on the last gives position 0.
                        if (len > max)
                        {
                            position= (j + 1) % n;
                            items = tabTmp;
                            max = len;
                        }
                        break;
                    }
                }
			}
		}

        // May be null when the caller does not need the run length.
        if (lenghtOfFound != null)
        {
            lenghtOfFound[0] = max;
        }
        lastTabFound[0] = items;
        posInLastFound[0] = position;
		return max != 0;
	}

	Book m_book;
}
