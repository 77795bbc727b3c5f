package com.f1j.data;

import com.f1j.data.query.CalculatedFieldImpl;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.Index;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.ss.BifBookWriter;

import java.util.Iterator;

/**
 * Writes the records of the data package that BifReader reads back: data queries, their
 * calculated fields and indexes, and the grouping and sorting of data ranges.
 */
public class BifWriter
{
   private final BifBookWriter m_writer;

   public BifWriter(BifBookWriter writer)
   {
      m_writer = writer;
   }

   public BifBookWriter getBookWriter()
   {
      return m_writer;
   }

   /**
    * Writes a grouping model: its record, then each group followed by its sort, then the detail
    * sorting model.
    */
   public void writeGroupingModelInfo(GroupingModelInfo info) throws Exception
   {
      m_writer.start(63447);
      m_writer.putShort((short) 0); // flags
      m_writer.write();
      for (int i = 0; i < info.getGroupCount(); i++)
      {
         GroupingModelInfo.GroupInfo group = info.getGroupInfo(i);
         m_writer.start(63446);
         m_writer.putShort((short) 0); // flags
         m_writer.writeString(group.getName());
         m_writer.writeString(group.getKeyName());
         m_writer.write();
         writeSortInfo(group.getSortInfo());
      }
      SortingModelInfo detail = info.getDetailSortingModelInfo();
      if (detail != null)
         writeSortingModelInfo(detail);
   }

   private void writeSortingModelInfo(SortingModelInfo info) throws Exception
   {
      m_writer.start(63445);
      m_writer.putShort((short) 0); // flags
      m_writer.write();
      for (int i = 0; i < info.getSortCount(); i++)
         writeSortInfo(info.getSortInfo(i));
   }

   private void writeSortInfo(SortingModelInfo.SortInfo sortInfo) throws Exception
   {
      m_writer.start(63444);
      m_writer.putShort((short) 0); // flags
      m_writer.writeString(sortInfo.getKey());
      m_writer.putShort(sortInfo.getSortType().getValue());
      m_writer.write();
   }

   /**
    * Writes the indexes of the query, each after its sorting model.
    */
   public void writeIndexes(DataQueryImpl query) throws Exception
   {
      for (Iterator it = query.indexes(); it.hasNext();)
      {
         Index index = (Index) it.next();
         writeSortingModelInfo(index.getSortingModelInfo());
         m_writer.start(61881);
         m_writer.putInt(0); // flags
         m_writer.writeString(index.getName());
         m_writer.writeString(query.getName());
         m_writer.write();
      }
   }

   /**
    * Writes the calculated fields of the query: name, the index of the query's name in the name
    * space, and the expression as the book's locale gives it.
    */
   public void writeCalculatedFields(DataQueryImpl query) throws Exception
   {
      for (int i = 0; i < query.getCalculatedFieldCount(); i++)
      {
         CalculatedFieldImpl field = CalculatedFieldImpl.fromAPI(query.getCalculatedField(i));
         m_writer.start(63430);
         m_writer.writeString(field.getName());
         m_writer.putInt(query.getShareableName().getLegacyNewIndex());
         m_writer.writeString(field.getExpression(query.getBook().getGroup().getBasicLocaleInfo(1073741824)));
         m_writer.write();
      }
   }
}
