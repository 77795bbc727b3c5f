/*
 * Holds one chart bound to a group and tracks two paths: the file it was last read from or written
 * to, and a pending destination. checkForNewPath records a destination only when it differs from
 * the existing path. writeNew saves to that destination and makes it the existing path, and
 * deleteExisting removes the file at the existing path. Every read and write holds the chart lock
 * and releases it in a finally block.
 */
package com.f1j.chart;

import com.obvivio.util.Debug;
import com.f1j.util.Group;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This class encapsulates a Chart, along with the path it was last read from
 * or saved to and a new path to save it to once the client has specified one.
 */
public class Template {
    private Chart m_chart;
    private String m_pathNew;
    private String m_pathExisting;

    Template(Group group) {
        m_chart = new ChartImpl();
        m_chart.setModelSource(new ModelSourceAdapter((ChartImpl) m_chart, group));
        m_chart.init(true);
    }

    void checkForNewPath(String destPath) {
        // Paths are compared ignoring case, so a destination that differs from the existing path
        // only in case is not treated as new.
        if (isExisting()) {
            if (!m_pathExisting.equalsIgnoreCase(destPath)) {
                setNewPath(destPath);
            }
        } else {
            setNewPath(destPath);
        }
    }

    void deleteExisting() {
        // Requires an existing path; afterwards isExisting returns false.
        File fChart = new File(m_pathExisting);
        assert fChart != null && fChart.exists();
        fChart.delete();
        m_pathExisting = null;
    }

    boolean isExisting() {
        return m_pathExisting != null;
    }

    boolean isNew() {
        return m_pathNew != null;
    }

    Chart getChart() {
        return m_chart;
    }

    void read(String sourcePath) throws Throwable {
        m_chart.getLock();
        try {
            FileInputStream fis = new FileInputStream(sourcePath);
            try {
                XMLReader reader = new XMLReader(m_chart);
                reader.read(fis);
            } finally {
                fis.close();
            }
            // The existing path is recorded only after the whole file has been read and closed; a
            // failing read leaves it unchanged.
            m_pathExisting = sourcePath;
        } finally {
            m_chart.releaseLock();
        }
    }

    /**
     * Reading from bytes leaves both paths unchanged.
     */
    void read(byte[] sourceData) throws Throwable {
        m_chart.getLock();
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(sourceData);
            XMLReader reader = new XMLReader(m_chart);
            reader.read(bis);
        } finally {
            m_chart.releaseLock();
        }
    }

    void setNewPath(String destPath) {
        m_pathNew = destPath;
        assert Debug.actraceSimple("Template has new path=" + m_pathNew);
    }

    void writeNew() throws Throwable {
        m_chart.getLock();
        try {
            FileOutputStream fos = new FileOutputStream(m_pathNew);
            try {
                XMLWriter writer = new XMLWriter(m_chart);
                // Only the chart definition is written, without its data.
                writer.setWriteData(false);
                writer.write(fos);
            } finally {
                fos.close();
            }
            // After a successful write the destination becomes the existing path and no new path
            // is pending.
            m_pathExisting = m_pathNew;
            m_pathNew = null;
        } finally {
            m_chart.releaseLock();
        }
    }

}
