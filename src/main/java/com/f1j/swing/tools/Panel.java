package com.f1j.swing.tools;

/**
 * A panel laid out by a DialogResourceManager around controls of its own, such as a titled
 * group: its width may be bounded by the resource, and the controls go in the container given.
 */
public interface Panel extends ContentMarginPanel
{
	public void setMinimumWidth(int n);

	public void setMaximumWidth(int n);

	public void setContainer(java.awt.Container container);
}
