/*
 * Holds a table of Image entries on IndexArray, where images with a format error also count as
 * empty. The reference counts that clearRefCounts resets decide what compact later removes or
 * clears.
 */
package com.f1j.drawing;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.util.CopyInfo;
import com.f1j.util.IndexArray;
import com.f1j.util.Mutable;

public class ImageTable extends IndexArray {

  public ImageTable() {
    super(Image.class);
  }

  protected Mutable sharedNewInstance(CopyInfo ci) {
    return new ImageTable();
  }

  public Image getImage(int index) {
    return (Image) getObject(index);
  }

  public boolean hasImages() {
    return getSize() > 0;
  }

  public String toString() {
    final IndirectValue result = new IndirectValue(super.toString());

    // the detailed dump is only built when assertions are enabled
    assert new Debug.AssertBlock() {

      protected void run() {
        String str = "IMAGETABLE size=" + getSize() + "\r\n";
        for (int i = 0; i < getSize(); i++) {
          str = str + getImage(i).toString();
        }
        result.set(str);
      }
    }.result();

    return (String) result.get();
  }

  public void clearRefCounts() {
    for (int i = 0; i < getSize(); i++) {
      getImage(i).clearRefCount();
    }
  }

  protected boolean isObjectEmpty(Mutable obj) {
    return super.isObjectEmpty(obj) || ((Image) obj).isFormatError();
  }

  void compact() {
    int i = getSize();
    // Deletes only from the end, stopping at the last image that is both referenced and valid, so
    // earlier indexes never shift; e.g. refs [1,0,2,0] delete only index 3.
    while (i-- > 0 && (getImage(i).m_nRefs == 0 || getImage(i).isFormatError())) {
      delete(i, 1);
    }
    // Unreferenced images before a kept one are cleared in place rather than deleted, keeping
    // their positions.
    for (i = 0; i < getSize(); i++) {
      Image img = getImage(i);
      if (img.m_nRefs == 0) {
        img.clear();
      }
    }
  }
}
