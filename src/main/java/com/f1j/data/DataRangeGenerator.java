package com.f1j.data;

import com.f1j.data.query.QueryMetaData;
import com.f1j.data.wizard.Manager;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ObjectArray;
import com.f1j.util.StringArray;

/**
 * The DataRangeGenerator is the base class for generating data ranges.
 */

public abstract class DataRangeGenerator {

	//the group the generator works in
	private Group m_group;
	
	//the list of available fields
	private FieldCollection m_fc;

	//manager keeps the selected layout and style
	private Manager m_manager;

	//the data range generator specific work done in constructGenerate

	private Generate m_generator;
	
	/**
	 * constructGenerate runs inside this constructor, before a subclass's own field initialisers
	 * and constructor body have run, so it must not depend on them. m_group and m_fc are already
	 * set at that point.
	 */
	public DataRangeGenerator(Group g) throws F1Exception
	{
		m_group = g;
		m_fc = new FieldCollection();

		//construct the generator object (overridden in derived classes).
		m_generator = constructGenerate();

		// Manager takes the generator, so it is created after constructGenerate; during
		// constructGenerate getManager still returns null.
		m_manager = new Manager(m_generator, g);
	}

	/**
	 * The returned object must extend AbstractGenerate: build and the range size getters cast to
	 * it and would throw ClassCastException otherwise.
	 */
	protected abstract Generate constructGenerate() throws F1Exception;

	/** The Manager object keeps the selected layout and the selected style.
		@return The manager object
	*/	
	public Manager getManager()
	{
		return m_manager;				
	}

	
	/**
	 * The FieldCollection is the object that holds the field/variable names, display names
	 * sort information and grouping (versus detail) information for each field/variable 
	 * 
	 * @return the field collection
	 */
	public FieldCollection getFieldCollection(){
		return m_fc;
	}

	/** Builds the data range element. Must be called after adding the 
		sort fields, grouped (versus detail) fields and fields.
	*/
	public void build() throws F1Exception
	{
		((AbstractGenerate) m_generator).build();
	}

	
	/** After build has been called, the range size in number of columns wide 
		that is generated
		@return The range width
	*/
	public int getGeneratedRangeWidth()
	{
		return ((AbstractGenerate) m_generator).getGeneratedRangeWidth();		
	}

	/** After build has been called, the range size in number of rows high 
		that is generated
		@return The range height
	*/
	public int getGeneratedRangeHeight()
	{
		return ((AbstractGenerate) m_generator).getGeneratedRangeHeight();
	}

	/** Replaces the selected groups with the given fields. Names that are 
		not in the collection are skipped.
	
		@param lstGroupedFields array of groups
	*/	
	public void updateGroups(String[] lstGroupedFields)
	{
		// The group list is a snapshot, so removing names while looping does not skip any. A null
		// lstGroupedFields leaves no group selected.
		String[] groupNames = m_fc.getNamesOfGroups();
		
		if (groupNames != null)
		{
			for (int i = 0; i < groupNames.length; i++)
				m_fc.removeFromSelectedGroups (groupNames[i]);
		}

		if (lstGroupedFields != null)
		{
			for (int i = 0; i < lstGroupedFields.length; i++)
				if (m_fc.findName(lstGroupedFields[i]) != null)
					m_fc.addToSelectedGroups(lstGroupedFields[i]);
		}
	}

	
	//updates the collection from the fields, groups and sortings of a data range
	public void updateCollection (DataRange dr, String[] lstGroupedFields)
	{
		if (dr == null)
			return;
		
		DataRangeField[] fieldArray = dr.getSelectedFields(); 
		
		if (fieldArray != null)
		{
			for (int i = 0; i < fieldArray.length; i++)
			{
				DataRangeField field = fieldArray[i];
				// Formula fields are appended as new entries; other fields are only selected when
				// their name is already in the collection.
				if (field.isFormula())
					m_fc.addFormulaToSelectedFields(field.getName(), field.getFormula());
				else if (m_fc.findName(field.getName()) != null)
					m_fc.addToSelectedFields(field.getName());
						
				// The first entry with this name receives the display name, format and summary
				// settings, whichever branch selected it.
				Field field2 = m_fc.findName(field.getName());
				
				if (field2 != null)
				{
					field2.setDisplayName(field.getDisplay());
					field2.setValueFormat(field.getFormat());
					field2.setSummaryFunction(field.getSummaryFunction());
					field2.setSummaryFunctionFormat(field.getSummaryFormat());					
				}
			}
		}
		
		// Groups are applied after the fields. addToSelectedGroups sets m_type 1, which takes a
		// field out of the detail lists.
		updateGroups(lstGroupedFields);

		DataRangeSortedField[] sortedFieldArray = dr.getSortedFields(); 
		
		if (sortedFieldArray != null)
		{
			for (int i = 0; i < sortedFieldArray.length; i++)
			{
				DataRangeSortedField sortedField = sortedFieldArray[i];

				if (m_fc.findName(sortedField.getName()) != null)
					m_fc.addToSortings(sortedField.getName(), sortedField.getSortOrder());
			}
		}

		String fieldLayout = dr.getFieldLayout();
		
		// Layout and style are only replaced when the range has one; otherwise the manager keeps
		// its current choice.
		if (fieldLayout != null)
			m_manager.setSelectedLayout(fieldLayout);	
		
		String fieldStyle = dr.getFieldStyle();
		
		if (fieldStyle != null)
			m_manager.setSelectedStyle(fieldStyle);
		
		//this information must also be stored!
		m_fc.setSummaryDetail(dr.isSummaryDetail());
	}
	
	// put the field, group and sort information that is current within our collection
	// into a data range.
	public void updateRange(DataRange range)
	{
		if (range == null)
			return;

		//initialize the range's fields
		range.initFields();

		// update all the field information
		String[] fields = m_fc.getNamesOfFields();
		
		if (fields != null)
		{
			// Fields are written to the range in selection order.
			for (int i = 0; i < fields.length; i++)
			{
				Field f = m_fc.findName( fields[i] );
				if (f != null)
					range.addSelectedField(fields[i], f.getDisplayName(), f.getFormula(), 
						f.getValueFormat(), f.getSummaryFunction(), f.getSummaryFunctionFormat());
			}
		}
		
		// there's a few other things we have to update...
		String[] groups = m_fc.getNamesOfGroups();
		
		if (groups != null)
		{
			for (int i = 0; i < groups.length; i++)
				range.addGroupedField(groups[i]);
		}
		
		String[] sortedNames = m_fc.getNamesOfSortings();

		if (sortedNames != null)
		{
			for (int i = 0; i < sortedNames.length; i++)
				range.addSortedField(sortedNames[i], m_fc.findName(sortedNames[i]).getSortOrder());
		}
		
		// Unlike updateCollection, a null layout or style name is written as is.
		range.setFieldLayout(m_manager.getSelectedLayoutName());
	
		range.setFieldStyle(m_manager.getSelectedStyleName());
		
		//this information must also be stored!
		range.setSummaryDetail(m_fc.isSummaryDetail());
	}

	/**
	 * A field already selected here is removed and appended again, losing its group and
	 * sort entry before sortings are copied below. So the fields named by genOther end up after
	 * the others, in genOther's order. Names unknown to this collection are ignored throughout.
	 */
	public void update(DataRangeGenerator genOther)
	{
		if (genOther == null)
			return;

		// update all the field information
		String[] fields = genOther.getFieldCollection().getNamesOfFields();
		
		if (fields != null)
		{
			for (int i = 0; i < fields.length; i++)
			{
				Field f = m_fc.findName( fields[i] );
				if (f != null)
				{
					m_fc.addToSelectedFields(fields[i]);
					
					Field f2 = genOther.getFieldCollection().findName( fields[i] );
					
					if (f2 != null)
					{
						f.setDisplayName(f2.getDisplayName());
						f.setFormula(f2.getFormula());
						f.setValueFormat(f2.getValueFormat());
						f.setSummaryFunction(f2.getSummaryFunction());
						f.setSummaryFunctionFormat(f2.getSummaryFunctionFormat());												
					}
				}
			}
		}
		
		// there's a few other things we have to update...
		String[] groups = genOther.getFieldCollection().getNamesOfGroups();
		
		if (groups != null)
		{
			for (int i = 0; i < groups.length; i++)
				if (m_fc.findName(groups[i]) != null)					
					m_fc.addToSelectedGroups(groups[i]);
		}
		
		String[] sortedNames = genOther.getFieldCollection().getNamesOfSortings();

		if (sortedNames != null)
		{
			for (int i = 0; i < sortedNames.length; i++)
			{
				if (m_fc.findName(sortedNames[i]) != null)
				{
					Field f = genOther.getFieldCollection().findName( sortedNames[i] );
				
					if (f != null)			
						m_fc.addToSortings(sortedNames[i], f.getSortOrder());
				}				
			}
		}
		
		String fieldLayout = genOther.getManager().getSelectedLayoutName();
		
		if (fieldLayout != null)
			m_manager.setSelectedLayout(fieldLayout);
	
		String fieldStyle = genOther.getManager().getSelectedStyleName();
		
		if (fieldStyle != null)
			m_manager.setSelectedStyle(fieldStyle);
		
		//this information must also be stored!
		m_fc.setSummaryDetail( genOther.getFieldCollection().isSummaryDetail());
	}

	
	public class Field
	{
		// name of the field within the collection
		String m_name;
		// original field name...
		String m_fieldName;
		//display name
		String m_displayName;		//what the field will be displayed as
		String m_format;			//format of the field (general, numeric, etc.)
		String m_formula;			//formula to be used if a formula field

		boolean m_numeric;			//is the field numeric?
		/**
		 * Also -1 when a field leaves its group while not selected.
		 */
		int m_type = 0;				//type of field: 0 detail, 1 group, 2 formula
		int m_fieldIndex = -1;		//position among the selected fields, -1 if not selected
		int m_groupIndex = -1;		//position among the groups, -1 if not grouped
		int m_sortIndex = -1;		//whether or not the field is to be sorted and if it appeared first, 2nd, ... in the list
		int m_summaryFunction = 0;	//type of summary function or none being used
		String m_summaryFunctionFormat;
		int m_sortOrder = 0;		//ascending, descending...

		/**
		 * Leaves all names null; the lookups call equals on them, so they must be set before the
		 * entry is added.
		 */
		public Field()
		{
			
		}

		/**
		 * Numeric only when type1 is "1"; type1 must not be null.
		 */
		public Field(String name, String type1)
		{
			this(name, (type1.equals ("1")));
		}

		public Field(String name, boolean numeric)
		{			
			m_fieldName = name;
			m_displayName = name;
			m_name = name;
			m_numeric = numeric;
		}

		public String getName()
		{
			return m_name;
		}
		
		public String getDisplayName()
		{
			return m_displayName;
		}

		public void setDisplayName(String displayName)
		{
			m_displayName = displayName;
		}
		
		public String getValueFormat()
		{
			return m_format;
		}

		public void setValueFormat(String format)
		{
			m_format = format;
		}
		
		public String getFormula()
		{
			return m_formula;
		}

		public void setFormula(String formula)
		{
			m_formula = formula;
		}
		
		public String getSummaryFunctionFormat()
		{
			return m_summaryFunctionFormat;
		}
		
		public void setSummaryFunctionFormat(String format)
		{
			m_summaryFunctionFormat = format;
		}

		public int getSummaryFunction()
		{
			return m_summaryFunction;
		}
		
		public void setSummaryFunction(int func)
		{
			m_summaryFunction = func;
		}
		
		public int getSortOrder()
		{
			return m_sortOrder;
		}
		
		public void setSortOrder(int order)
		{
			m_sortOrder = order;
		}

		public String getFieldName()
		{
			return m_fieldName;
		}

		public boolean canHaveSummary()
		{
			// Groups (type 1) and fields of type -1 cannot carry a summary.
			return (m_type == 0 || m_type == 2);
		}
	}
	

	/**
	 * Keeps three independent orderings over one list of fields: selected fields, groups and
	 * sortings. Each uses indexes 0..count-1, with -1 meaning "not in this ordering". The getters
	 * write each name straight to ra[index], so they rely on those indexes staying dense: a gap
	 * would leave a null entry and a duplicate would overwrite one.
	 */
	public class FieldCollection
	{
		final private ObjectArray m_array;	// simple list to hold all the field information
		int m_numberFieldsSelected = 0;	// number of fields selected for the range
		int m_numberGroupsSelected = 0;	// number of field used for doing grouping
		int m_numberSortingsSelected = 0; // number of fields used for sorting
		boolean m_bSummaryDetail = true;
		
		public FieldCollection()
		{
			m_array = new ObjectArray(Field.class, 256);
		}
		
		public void setSummaryDetail(boolean bval)
		{
			m_bSummaryDetail = bval;
		}

		public boolean isSummaryDetail()
		{
			return m_bSummaryDetail;
		}
		
		public boolean hasSummaryFields()
		{
			Object[] fields = m_array.getObjects();

			for (int i = 0; i < m_array.getSize(); i++)
			{
				if (((Field) fields[i]).m_summaryFunction != 0)
					return true;
			}

			return false;
		}

		/**
		 * Numeric when the low byte of the type is non-zero; the date type 16384 (0x4000) has a
		 * zero low byte, so it is not numeric.
		 */
		private boolean isNumeric(int ft)
		{
			if((ft & 0x000000FF) > 0) 
				return true;
			else
				return false;
		}

		/**
		 * Registers every query field and selects each in query order. qm must not be null, and
		 * Formats must reach index 22 as well as the preferred time format index.
		 */
		public void add(QueryMetaData qm, String[] Formats)
		{
			int count = qm.getFieldCount();

			for (int i = 0; i < count; i++)
			{
				Field f = new Field(qm.getFieldName(i), isNumeric(qm.getFieldType(i)));
				
				switch (qm.getFieldType(i))
				{
					case 16384:	// date
						f.setValueFormat(Formats[14]);
					break;
					case 32768:	// time
						f.setValueFormat(Formats[m_group.getExtendedLocaleInfo().getPreferredTimeFormatIndex(true)]);
					break;
					// 49152 is 16384 | 32768, the date and time bits together.
					case 49152:	// date and time
						f.setValueFormat(Formats[22]);
					break;
				}

				m_array.add(f);
				addToSelectedFields(qm.getFieldName(i));
			}
		}
		
		/**
		 * Like add, but fields are only registered, not selected; a null qm adds nothing.
		 */
		public void setMetaData (QueryMetaData qm, String[] Formats)
		{
			int count = qm == null ? 0 : qm.getFieldCount();

			for (int i = 0; i < count; i++)
			{
				Field f = new Field(qm.getFieldName(i), isNumeric(qm.getFieldType(i)));
				
				switch (qm.getFieldType(i))
				{
					case 16384:	// date
						f.setValueFormat(Formats[14]);
					break;
					case 32768:	// time
						f.setValueFormat(Formats[m_group.getExtendedLocaleInfo().getPreferredTimeFormatIndex(true)]);
					break;
					case 49152:	// date and time
						f.setValueFormat(Formats[22]);
					break;
				}

				m_array.add(f);
			}
		}
		
		public void addToSelectedFields(String r)
		{
			Field f = findName(r);
			if (f == null)
				return;
			
			// Re-adding a selected field first removes it, which also drops its group and
			// sort entries, then appends it at the end. Selecting 'c' after 'a','b' gives it index
			// 2.
			if (f.m_fieldIndex != -1)
				removeFromSelectedFields(r);
			
			f.m_fieldIndex = m_numberFieldsSelected++;			
			f.m_type = 0;
		}

		public void addToSelectedGroups(String r)
		{
			Field f = findName(r);
			if (f == null)
				return;

			f.m_groupIndex = m_numberGroupsSelected++;
			f.m_type = 1;
		}

		//add the field to the array as a formula
		public void addFormulaToSelectedFields(String formulaName, String formulaString)
		{
			Field f = new Field();
			f.m_name = formulaName;
			f.m_displayName = formulaName;
			f.m_fieldName = formulaName;
			
			f.m_formula = formulaString;
 
			m_array.add(f);

			//add to the selected fields
			addToSelected(formulaName, 2);
		}		

		//add the passed formula to the array of formulas
		public void setFormula(String formulaName, String formulaString)
		{
			Field f = findName(formulaName);
			if (f == null)
				return;

			f.m_formula = formulaString;
		}
		
		public void removeFromSelectedGroups(String r)
		{
			int i, n;
			int nRemove ;
			
			Field f = findName(r);
			if (f == null)
				return;
			
			if (f.m_groupIndex == -1)
				return;
				
			nRemove = f.m_groupIndex;
			f.m_groupIndex = -1;	// field no longer in group
			// A field that leaves its group becomes a detail field again if it is still selected.
			// Otherwise m_type becomes -1, which getNamesOfGroupableFields still counts as
			// groupable.
			f.m_type = f.m_fieldIndex >= 0 ? 0 : -1;
			// fix up the indexes
			n = m_array.getSize();
			// Shift every later group down by one so the indexes stay dense; removing index 1 from
			// 0,1,2 leaves 0,1.
			for (i = 0; i < n; i++)
			{
				Field fe = getField(i);
				if (fe.m_groupIndex > nRemove)
					fe.m_groupIndex--;
			}
			m_numberGroupsSelected--;
		}

		public void removeFromSortings(String r)
		{
			int i, n;
			int nRemove ;
			
			Field f = findName(r);
			if (f == null)
				return;
			
			if (f.m_sortIndex == -1)
				return;

			nRemove = f.m_sortIndex;
			f.m_sortIndex = -1;	// field no longer sorted
			// fix up the indexes
			n = m_array.getSize();
			for (i = 0; i < n; i++)
			{
				Field fe = getField(i);
				if (fe.m_sortIndex > nRemove)
					fe.m_sortIndex--;
			}
			m_numberSortingsSelected--;
		}

		public void removeFromSelectedFields(String r)
		{
			int i, n;
			int nRemove ;
			
			Field f = findName(r);
			if (f == null)
				return;
			
			// Group and sort membership are dropped first, even when the field itself is not
			// selected.
			removeFromSelectedGroups(r);
			removeFromSortings(r);
			
			if (f.m_fieldIndex == -1)
				return;
			
			nRemove = f.m_fieldIndex;
			f.m_fieldIndex = -1;	// field no longer selected
			// fix up the indexes
			n = m_array.getSize();
			for (i = 0; i < n; i++)
			{
				Field fe = getField(i);
				if (fe.m_fieldIndex > nRemove)
					fe.m_fieldIndex--;
			}
			m_numberFieldsSelected--;
		}

		public void moveUpSelectedGroup(String r)
		{
			Field f = findName(r);
			// Swaps places with the group just before; the first group stays put.
			if (f == null || f.m_groupIndex == 0)
				return;

			Object[] fields = m_array.getObjects();

			// 	find the preceeding item and fix its groupindex
			for (int i = 0; i < m_array.getSize(); i++)
				if (((Field) fields[i]).m_groupIndex == (f.m_groupIndex - 1))
					((Field) fields[i]).m_groupIndex = f.m_groupIndex;
					
			f.m_groupIndex--;
			return;
		}

		/**
		 * Swaps places with the field just before; the first selected field stays put.
		 */
		public void moveUpSelectedField(String r)
		{
			Field f = findName(r);
			if (f == null || f.m_fieldIndex == 0)
				return;

			Object[] fields = m_array.getObjects();

			// 	find the preceeding item and fix its fieldIndex 
			for (int i = 0; i < m_array.getSize(); i++)
			{
				if (((Field) fields[i]).m_fieldIndex == (f.m_fieldIndex - 1))
					((Field) fields[i]).m_fieldIndex = f.m_fieldIndex;
			}
					
			f.m_fieldIndex--;
			return;
		}

		public void moveDownSelected(String r)
		{
			Field f = findName(r);
			// Swaps with the next field; the last selected field stays put.
			if (f == null || f.m_fieldIndex == m_numberFieldsSelected - 1)
				return;

			Object[] fields = m_array.getObjects();

			// 	find the next item and fix its fieldIndex
			for (int i = 0; i < m_array.getSize(); i++) 
			{
				if (((Field) fields[i]).m_fieldIndex == (f.m_fieldIndex + 1))
					((Field) fields[i]).m_fieldIndex = f.m_fieldIndex;
			}
					
			f.m_fieldIndex++;
			return;
		}

		private final Field getField(int index)
		{
			return (Field)m_array.getObject(index);
		}

		public String[] getNamesOfAllFields()
		{
			int i, n;
			String[] ra;

			n = m_array.getSize();
			ra = new String[n];
			for (i = 0; i < n; i++)
				ra[i] = getField(i).m_name;

			return ra;
		}

		public boolean hasFieldNameConflict(Field f)
		{
			String fieldName = f.getFieldName();
			for (int i = 0; i < m_array.getSize(); i++)
			{
				// Compares by identity so f itself is skipped. Returns true when another entry
				// shares its original field name.
				if (f != getField(i) &&
					fieldName.equals(getField(i).getFieldName()))
					return true;
			}
			
			return false;
		}
		
		public String[] getNamesOfGroupableFields()
		{
			int i, n;
			Field f;
			StringArray al = new StringArray (null, false, false, true);

			n = m_array.getSize();
			for (i = 0; i < n; i++)
			{
				f = getField(i);
				// Fields neither grouped nor formulas: detail fields and those that left a group
				// while unselected (m_type -1).
				if (f.m_type <= 0)
					al.add(f.m_name);
			}
			
			if (al.getSize() == 0) return new String[0];
				return al.getArray();
		}

		public String[] getNamesOfSortableFields()
		{
			int i, k;
			Field f;
			String[] rawArray;
			
			rawArray = getNamesOfDetailFields();
			
			for (k = 0, i = 0 ; i < rawArray.length; i++)
			{
				f = findName(rawArray[i]);

				// Sortable fields are the detail fields without formulas (m_type 0 only). When
				// nothing is excluded, the array from getNamesOfDetailFields is returned itself.
				if (f.m_type == 0)
					k++;
			}

			if (k == rawArray.length)
				return rawArray;
			else	
			{
				String[] sArray = new String[k];

				for (k = 0, i = 0 ; i < rawArray.length; i++)
				{
					f = findName(rawArray[i]);

					if (f.m_type == 0)
						sArray[k++] = rawArray[i];
				}

				return sArray;
			}
		}
		
		public String[] getUnselected()
		{
			int i, j;
			// The size assumes m_numberFieldsSelected equals the number of fields whose
			// m_fieldIndex is not -1.
			String[] ra = new String[m_array.getSize() - m_numberFieldsSelected];
			
			j = 0;
			Object[] fields = m_array.getObjects();
			
			for (i = 0; i < m_array.getSize(); i++)
				if (((Field) fields[i]).m_fieldIndex == -1)
					ra[j++] = ((Field) fields[i]).m_name;
			
			return ra;
		}

		public String[] getNamesOfDetailFields()
		{
			return getDetailFields(0);
		}

		public String[] getDisplayNamesOfDetailFields()
		{
			return getDetailFields(1);
		}

		public String[] getFieldNamesOfDetailFields()
		{
			return getDetailFields(2);
		}

		public String[] getNamesOfFields()
		{
			return getFields(0);
		}

		public String[] getDisplayNamesOfFields()
		{
			return getFields(1);
		}

		public String[] getFieldNamesOfFields()
		{
			return getFields(2);
		}

		public String[] getNamesOfGroups()
		{
			return getGroups(0);
		}

		public String[] getDisplayNamesOfGroups()
		{
			return getGroups(1);
		}

		public String[] getFieldNamesOfGroups()
		{
			return getGroups(2);
		}

		public String[] getNamesOfSortings()
		{
			return getSortings(0);
		}

		public String[] getDisplayNamesOfSortings()
		{
			return getSortings(1);
		}

		public String[] getFieldNamesOfSortings()
		{
			return getSortings(2);
		}

		/**
		 * Returns the selected detail and formula fields in selection order, reusing the field
		 * array when none is excluded.
		 */
		public String[] getNamesOfSummaryFields()
		{
			//a field can have a summary if it is a detail or formula field
			int i, k;

			String[] rawArray = getNamesOfFields();
			
			if (rawArray == null)
				return new String[0];
			
			//if every single field can have summary field, just return the original array
			for (k = 0, i = 0 ; i < rawArray.length; i++)
				if (findName(rawArray[i]).canHaveSummary())
					k++;
				
			if (k == rawArray.length)
				return rawArray;
			else	
			{
				String[] sArray = new String[k];

				k = 0;
				for (i = 0 ; i < rawArray.length; i++)
				{
					Field f = findName(rawArray[i]);
					if (f.canHaveSummary())
						sArray[k++] = f.m_name;
				}

				return sArray;
			}
		}

		public void removeAllSortings()
		{
			Field f;
			String[] namesOfSortedFields;
			
			//to remove, we have to go through each of the fields that are
			//sorted and set the sort order to 0 as well as the sort index to -1
			if (m_numberSortingsSelected > 0)
			{
				namesOfSortedFields = getNamesOfSortings();
				
				//get each sorted field by index and update their sort order and index
				//to default values
				for (int i = 0; i < namesOfSortedFields.length; i++)
				{
					f = findName(namesOfSortedFields[i]);
					f.m_sortIndex = -1;
					f.m_sortOrder = 0;
				}
				
				//reset the counter of sorted fields
				m_numberSortingsSelected = 0;
			}
		}

		/**
		 * The name must exist in the collection; otherwise findName returns null and the next line
		 * throws NullPointerException. The field is appended after the current sortings, which are
		 * left in place.
		 */
		public void addToSortings(String name, int sortOrder)
		{
			Field f = findName(name);
			f.m_sortIndex = m_numberSortingsSelected;
			f.m_sortOrder = sortOrder;
			m_numberSortingsSelected++;
		}

		//get the indexes of the grouping fields
		public int[] getGroupsIndexes()
		{
			int[] index = new int[m_numberGroupsSelected];

			Object[] fields = m_array.getObjects();

			//the returned indexes are 1-based positions in the field array
			
			for (int i = 0, count = 0; i < m_array.getSize() && count < m_numberGroupsSelected; i++)
			{
				Field f = (Field) fields[i];
				// Only fields still of type 1 are reported. Groups at list positions 3 and 0 with
				// group indexes 0 and 1 give {4, 1}.
				if (f.m_type == 1 && f.m_groupIndex != -1)
				{
					index[f.m_groupIndex] = i+1;				
					++count;
				}
			}
				
			//return an array of group indexes
			//if there are no groups, the array will be empty but not null!
			return index;
		}

		public Field findName(String name)
		{		
			return getField(0, name);
		}

		public Field findDisplayName(String name)
		{			
			return getField(1, name);
		}

		public Field findFieldName(String name)
		{
			return getField(2, name);
		}

		private Field getField(int kind, String r)
		{
			int i;
			
			// Null or empty names never match. Otherwise the first entry in list order matches, on
			// the name chosen by kind: 0 name, 1 display name, 2 original field name.
			if (r == null || r.length() <= 0)
				return null;
			
			for (i = 0; i < m_array.getSize(); i++)
			{
				Field f = getField(i);
				switch (kind)
				{
					case 0:
						if (f.m_name.equals(r))
							return f;
					break;
					case 1:
						if (f.m_displayName.equals(r))
							return f;
					break;
					case 2:
						if (f.m_fieldName.equals(r))
							return f;
					break;
				}
			}
			
			return null;		
		}

		private String[] getDetailFields(int kind)
		{
			String[] rawArray;
			
			int i, k;
			
			rawArray = getNamesOfFields();
			
			if (rawArray == null)
				return new String[0];
			
			for (k = 0, i = 0 ; i < rawArray.length; i++)
			{
				Field f = findName(rawArray[i]);

				// Detail lists hold selected fields of type 0 (detail) and 2 (formula), in
				// selection order; grouped fields are left out.
				if (f.m_type == 0 || f.m_type == 2)
					k++;
			}
			
			// The name array can be returned unchanged only for kind 0; other kinds always need a
			// new array.
			if (kind == 0 && k == rawArray.length)
				return rawArray;
			else 
			{
				String[] sArray = new String[k];
				k = 0;
				for (i = 0 ; i < rawArray.length; i++)
				{
					Field f = findName(rawArray[i]);
					if (f.m_type == 0 || f.m_type == 2)
					{
						switch (kind)
						{
							case 0:
								sArray[k] = f.m_name;
							break;
							case 1:
								sArray[k] = f.m_displayName;
							break;
							case 2:
								sArray[k] = f.m_fieldName;
							break;
						}
						
						k += 1;
					}
				}
				
				return sArray;
			}
		}
		
		/**
		 * Indexed by m_fieldIndex, so the result is in selection order, not list order. With
		 * nothing selected it is empty, never null.
		 */
		private String[] getFields(int kind)
		{
			String[] ra = new String[m_numberFieldsSelected];
			Object[] fields = m_array.getObjects();
			
			for (int i = 0; i < m_array.getSize(); i++)
			{
				Field f = (Field) fields[i];
				if (f.m_fieldIndex != -1)
				{
					switch (kind)
					{
						case 0:
							ra[f.m_fieldIndex] = f.m_name;
						break;
						case 1:
							ra[f.m_fieldIndex] = f.m_displayName;
						break;
						case 2:
							ra[f.m_fieldIndex] = f.m_fieldName;
						break;
					}					
				}
			}
			
			return ra;
		}

		private String[] getGroups(int kind)
		{
			String[] ra = new String[m_numberGroupsSelected];

			Object[] fields = m_array.getObjects();
			for (int i = 0; i < m_array.getSize(); i++)
			{
				Field f = (Field) fields[i];
				if (f.m_groupIndex != -1)
				{
					switch (kind)
					{
						case 0:
							ra[f.m_groupIndex] = f.m_name;
						break;
						case 1:
							ra[f.m_groupIndex] = f.m_displayName;
						break;
						case 2:
							ra[f.m_groupIndex] = f.m_fieldName;
						break;
					}									
				}
			}
			
			return ra;
		}
		
		private String[] getSortings(int kind)
		{
			String[] ra = new String[m_numberSortingsSelected];

			Object[] fields = m_array.getObjects();
			
			for (int i = 0; i < m_array.getSize(); i++)
			{
				Field f = (Field) fields[i];
				if (f.m_sortIndex != -1)
				{
					switch (kind)
					{
						case 0:
							ra[f.m_sortIndex] = f.m_name;
						break;
						case 1:
							ra[f.m_sortIndex] = f.m_displayName;
						break;
						case 2:
							ra[f.m_sortIndex] = f.m_fieldName;
						break;
					}											
				}
			}
			
			return ra;
		}
		
		private void addToSelected(String name, int kind)
		{
			Field f = findName(name);
			if (f == null)
				return;
			
			if (f.m_fieldIndex != -1)
				removeFromSelectedFields(name);

			// Detail and formula fields are appended to the selected-field order.
			if (kind == 0 || kind == 2) 
				f.m_fieldIndex = m_numberFieldsSelected++;
			else
				f.m_fieldIndex  = m_numberGroupsSelected++;
			
			f.m_type = kind;
		}
	}
	
	public abstract class AbstractGenerate implements Generate
	{
		private String m_strSubTotal = null;
		
		protected DataRangeGenerator getDataRangeGenerator()
		{
			return DataRangeGenerator.this;
		}
		
		// builds the data range
		protected abstract void build() throws F1Exception;
		/**         @return The width of the range
		*/
		protected abstract int getGeneratedRangeWidth();
		/**         @return The height of the range
		*/
		protected abstract int getGeneratedRangeHeight();

		public String[] getDisplayNamesOfDetailFields()
		{
			return m_fc.getDisplayNamesOfDetailFields();
		}

		public String[] getFieldNamesOfDetailFields()
		{
			return m_fc.getFieldNamesOfDetailFields();
		}

		public String[] getNamesOfDetailFields()
		{
			return m_fc.getNamesOfDetailFields();
		}

		public String[] getDisplayNamesOfFields()
		{
			return m_fc.getDisplayNamesOfFields();
		}
		
		public String[] getFieldNamesOfFields()
		{
			return m_fc.getFieldNamesOfFields();
		}
		
		public String[] getNamesOfFields()
		{
			return m_fc.getNamesOfFields();
		}
		
		public String[] getDisplayNamesOfGroups()
		{
			return m_fc.getDisplayNamesOfGroups();
		}
		
		public String[] getFieldNamesOfGroups()
		{
			return m_fc.getFieldNamesOfGroups();
		}
		
		public String[] getNamesOfGroups()
		{
			return m_fc.getNamesOfGroups();
		}
		
		public boolean hasSummaryFields()
		{
			return m_fc.hasSummaryFields();
		}
		
		public boolean isSummaryDetail()
		{
			return m_fc.isSummaryDetail();
		}

		//the subtotal label, loaded once from the resources
		protected String getSubTotalString()
		{
			// Loaded on first use and cached for the life of this object.
			if (m_strSubTotal == null)
				m_strSubTotal = com.f1j.calc.Resources.lockAndGetResources(m_group, 536870912)
					.getString(1073742033);
			
			return m_strSubTotal;					
		}
	}

	public interface Generate
	{	
		//row header 
		void startRangeHeaderRow();
		void startGroupHeaderRow(int group);
		void startDetailHeaderRow();
		
		//row footer
		void startRangeFooterRow();
		void startGroupFooterRow(int group);
		void startDetailFooterRow();				
		void startDetailRow();
	
		//row
		void endRow();

		//cell
		void startCell();
		void startCellNoFormat();
		void endCell();

		//cell/row attributes
		void addCellAttribute(String style, String value);
		void addCellAttributes(String[][] attributes);
		void addRowAttribute(String style, String value);
		void addRowAttributes(String[][] attributes);
	
		//cell
		void appendCellText(String text);
		void appendCellField(String field);
		
		//footer
		void appendRangeSummary(String summary);//for grand total
		void appendSummary(String summary);//subtotal
	
		boolean hasSummaryFields();
		boolean isSummaryDetail();

		//fields
		String[] getDisplayNamesOfDetailFields();
		String[] getFieldNamesOfDetailFields();
		String[] getNamesOfDetailFields();

		String[] getDisplayNamesOfFields();
		String[] getFieldNamesOfFields();
		String[] getNamesOfFields();

		String[] getDisplayNamesOfGroups();
		String[] getFieldNamesOfGroups();
		String[] getNamesOfGroups();
	}	
}
