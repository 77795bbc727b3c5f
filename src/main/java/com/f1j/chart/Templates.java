package com.f1j.chart;

import com.obvivio.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.ObjConst;
import com.f1j.util.Preferences;

import java.io.File;
import java.util.ArrayList;

/**
 * The chart formats a chart can take on: the custom formats that come with the product and the
 * formats the user made from charts. Each is a Template, a chart kept without data, whose name and
 * description are the chart's. The user formats are kept as files in the charttemplates folder
 * of the preferences folder; changes to them are written by saveUserFormatTemplates.
 */
public class Templates
{
    private static final String kUserFolder = "charttemplates";
    private static final String kExtension = ".xml";

    private final ChartImpl m_chart;
    private final ArrayList<Template> m_customFormats = new ArrayList<Template>();
    private final ArrayList<Template> m_userFormats = new ArrayList<Template>();
    // user formats deleted since the last save, whose files are still there
    private final ArrayList<Template> m_deletedFormats = new ArrayList<Template>();

    Templates(ChartImpl chart)
    {
        m_chart = chart;
        readUserFormats();
    }

    /**
     * A file that cannot be read as a chart is left out.
     */
    private void readUserFormats()
    {
        File[] files = getUserFolder().listFiles();
        if (files == null)
            return;
        for (File file : files)
        {
            if (file.isFile() && file.getName().toLowerCase().endsWith(kExtension))
            {
                Template template = new Template(m_chart.getGroup());
                try
                {
                    template.read(file.getPath());
                    m_userFormats.add(template);
                }
                catch (Throwable e)
                {
                    assert Debug.logExceptionAndAssert(e);
                }
            }
        }
    }

    private static File getUserFolder()
    {
        return new File(Preferences.getPreferencesPath(), kUserFolder);
    }

    // ---------------------------------------------------------------- custom formats

    public int getCustomFormatCount() throws F1Exception
    {
        return m_customFormats.size();
    }

    public String getCustomFormatName(int index) throws F1Exception
    {
        return getName(getCustomFormat(index));
    }

    public String getCustomFormatDescription(int index) throws F1Exception
    {
        return getDescription(getCustomFormat(index));
    }

    public Template getCustomFormatTemplate(int index) throws F1Exception
    {
        return getCustomFormat(index);
    }

    private Template getCustomFormat(int index) throws F1Exception
    {
        if (index < 0 || index >= m_customFormats.size())
            ObjConst.throwF1BadArgument();
        return m_customFormats.get(index);
    }

    // ---------------------------------------------------------------- user formats

    public int getUserFormatCount() throws F1Exception
    {
        return m_userFormats.size();
    }

    public String getUserFormatName(int index) throws F1Exception
    {
        return getName(getUserFormat(index));
    }

    public String getUserFormatDescription(int index) throws F1Exception
    {
        return getDescription(getUserFormat(index));
    }

    public Template getUserFormatTemplate(int index) throws F1Exception
    {
        return getUserFormat(index);
    }

    /**
     * Makes a user format of the chart as it is now. It is written with the next save.
     */
    public void createUserFormat(String name, String description) throws F1Exception
    {
        Template template = new Template(m_chart.getGroup());
        Chart chart = template.getChart();
        chart.copy(m_chart);
        chart.getExtendedFeatures().setName(name);
        chart.getExtendedFeatures().setDescription(description);
        template.checkForNewPath(new File(getUserFolder(), getFileName(name)).getPath());
        m_userFormats.add(template);
    }

    /**
     * The format's file is deleted with the next save.
     */
    public void deleteUserFormat(int index) throws F1Exception
    {
        Template template = getUserFormat(index);
        m_userFormats.remove(index);
        if (template.isExisting())
            m_deletedFormats.add(template);
    }

    /**
     * Deletes the files of the deleted formats and writes the new ones.
     */
    public void saveUserFormatTemplates() throws Throwable
    {
        for (Template template : m_deletedFormats)
            template.deleteExisting();
        m_deletedFormats.clear();
        if (!m_userFormats.isEmpty())
            getUserFolder().mkdirs();
        for (Template template : m_userFormats)
        {
            if (template.isNew())
                template.writeNew();
        }
    }

    private Template getUserFormat(int index) throws F1Exception
    {
        if (index < 0 || index >= m_userFormats.size())
            ObjConst.throwF1BadArgument();
        return m_userFormats.get(index);
    }

    /**
     * A file name of the format's name, with the characters no file name may hold replaced and a
     * number added where the name is taken.
     */
    private static String getFileName(String name)
    {
        String base = (name == null || name.length() == 0) ? "chart" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
        String fileName = base + kExtension;
        for (int i = 2; new File(getUserFolder(), fileName).exists(); i++)
            fileName = base + " " + i + kExtension;
        return fileName;
    }

    private static String getName(Template template)
    {
        return template.getChart().getExtendedFeatures().getName();
    }

    private static String getDescription(Template template)
    {
        return template.getChart().getExtendedFeatures().getDescription();
    }
}
