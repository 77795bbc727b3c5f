/*
 * Holds one operation of an Administrate request, each kind in its own field: create a folder or
 * move a file.
 */
package com.obvivio.schemas.v11;

/**
 * An operation of an Administrate request.
 */
public class AdminOperation implements java.io.Serializable
{
	private CreateFolder createFolder;
	private MoveFile moveFile;

	public AdminOperation()
	{
	}

	public CreateFolder getCreateFolder()
	{
		return createFolder;
	}

	public void setCreateFolder(CreateFolder createFolder)
	{
		this.createFolder = createFolder;
	}

	public MoveFile getMoveFile()
	{
		return moveFile;
	}

	public void setMoveFile(MoveFile moveFile)
	{
		this.moveFile = moveFile;
	}
}
