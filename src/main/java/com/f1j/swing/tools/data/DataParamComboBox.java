package com.f1j.swing.tools.data;

import com.obvivio.util.DataType;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.impl.data.ParameterRef;
import com.f1j.util.Group;

import java.sql.ResultSetMetaData;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Custom combo box implementation for query parameters. The combo box is editable, and has a special
 * "Create Parameter..." entry. Selecting that entry opens a dialog to create a new 
 * external parameter. 
 */
public class DataParamComboBox extends JComboBox
{
    
    /**
     * Some storage in which to retrieve parameters to display and parameter-closely related methods necessary for 
     * editing them.
     */
    protected DataParamModel m_paramModel;

    /**
     * Creates the data parameter combo box
     * @param model The model which stores parameters being displayed and means for editing them
     */
    public DataParamComboBox(DataParamModel model)
    {
        super();
        // The box is editable so a name or a literal can be typed instead of picked from the list.
        this.setEditable(true);
        m_paramModel = model;
    }


    /**
     * Overwritten in order to be able to detect whether the special item of creating an entry for an external 
     * parameter was selected. In that case, we're opening up a dialog to create a valid external parameter, else
     * its parent is called to handle selection of the parameter.
     * @param object Object to be actually selected
     */
    @Override
    public void setSelectedItem(Object object)
    {
        // Get the currently selected row. If the item we're setting is the one for creating an external parameter, then
        // handle the click. Else, just allow the item to be selected
        int modelRow = m_paramModel.getCurrentRow();
        // The create entry is handled only when a row is current. With no row (-1), or for a null
        // item, the object is simply selected as given.
        if ((modelRow != -1) && (object != null) && 
                (object.equals(m_paramModel.getCreateParameterString()))) 
        {
            // We're handling the creation of a new external parameter. Grab the parameter reference and open up
            // dialog to obtain information. 
            ExternalParameterDlg dlg = null;
            try 
            {
                ParameterRef parRef = m_paramModel.getParameterReference(modelRow);
                // The dialog is prefilled from the row's parameter reference. The data type is
                // mapped from the SQL type and type name. Nullability is allowed unless the
                // reference reports columnNoNulls, so columnNullableUnknown also counts as
                // nullable.
                dlg = new ExternalParameterDlg(this, m_paramModel.getGroup(), 
                        m_paramModel.getExternalParameters(), parRef.getName(), 
                        DataType.getDataTypeFromSQLType(parRef.getSQLType(), parRef.getSQLTypeName()),
                        parRef.getNullable() != ResultSetMetaData.columnNoNulls, parRef.getDefaultValue());
                // The dialog's results are read only after setVisible returns.
                dlg.setVisible(true);
                
                // If dialog was not canceled, then accept external parameter
                if (!dlg.wasCanceled())
                {
                    // The model is updated first. The item inserted and selected below is read
                    // from parRef afterwards, so this order has to stay.
                    m_paramModel.setExternalParameter(parRef, dlg.getType_2(), dlg.getParameterName(), 
                            dlg.isDefaultValueSet(), dlg.getDefaultValue(),
                            dlg.getAllowNullValues(), dlg.getAllowBlankValues());
                    
                    
                    // The new external parameter is placed at the top of the list.
                    this.insertItemAt(parRef.getExternalParameter(), 0);
                    // The superclass method is called so that this selection does not run through
                    // the create-entry check again.
                    super.setSelectedItem(parRef.getExternalParameter());
                }
            }
            // Always make sure that we're disposing the dialog to free up any resources 
            finally 
            {
                // dlg is still null if the reference lookup or the dialog constructor threw.
                // Exceptions still propagate after this block.
                if (dlg != null)
                {
                    dlg.dispose();
                }
            }
        } else 
        {
            // On cancel this branch is not reached, so neither the create entry nor anything else
            // is selected and the previous selection stays.
            super.setSelectedItem(object);
        }
    }

    /**
     * The model being associated with the data parameter combo box. This model essentially stores all the parameters
     * which are shown on it, as well as it is responsible for providing details about the parameters, allowing them
     * to be edited, and also for creating a new external parameter.
     */
    public static interface DataParamModel {
        /**
         * Allows for the parameter to be updated under a proper lock
         * @return The group under which any edits are to take place
         */
        Group getGroup();
        
        /**
         * Allows access to the current parameter in the list
         * @return Index of the parameter being edited
         */
        int getCurrentRow();
        
        /**
         * Returns the parameter reference associated with the parameter row.
         * @param row Row that is being edited
         * @return Parameter reference to the row
         */
        ParameterRef getParameterReference(int row);
        
        /**
         * Returns all the available parameters stored in this model. These can then be shown in the combo box
         * @return List of the external parameters
         */
        List<ExternalParameter> getExternalParameters();
        
        
        /**
         * Allows an external parameter to be set to a particular parameter reference
         * @param parRef Parameter reference to which an external parameter is to be associated
         * @param type Type of the external parameter
         * @param paramName Name of the external parameter
         * @param defaultSet Shows whether or not a default value is set
         * @param defaultVal Default value to be assumed if no value is specified.
         * @param allowNull Whether or not it is possible to pass in NULL values
         * @param allowBlank Whether or not blank values are allowed
         */
        void setExternalParameter(ParameterRef parRef, DataType type, String paramName, boolean defaultSet, 
                String defaultVal, boolean allowNull, boolean allowBlank);
        
        /**
         * Returns a text associated with the special item of creating a parameter
         * @return Text used for the "Create Parameter" item in the list
         */
        String getCreateParameterString();
        
        /**
         * Returns true if we want to query user to correct any wrongly named parameter in an JDBC SQL query
         * @return Flag indicating whether we want to query user
         */
        boolean isEditing();
        
        /**
         * Tells the model that the user has accepted the change into the parameter "name"
         */
        void resetEditing();
        
        /**
         * Tells us whether any literal inputs are allowed for the parameters
         * @return Flag showing whether or not to allow literal inputs
         */
        boolean supportsLiteralInputs();
    }

}
