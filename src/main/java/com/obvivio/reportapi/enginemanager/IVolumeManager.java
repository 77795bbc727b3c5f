package com.obvivio.reportapi.enginemanager;

import com.obvivio.reportapi.engine.ITask;
import com.obvivio.repository.RepositoryException;
import com.obvivio.repository.file.IOutputRepositoryFile;

import java.util.List;

/**
 * The server's access to its volumes: output files and the users' roles. The server hands it to
 * the engine.
 */
public interface IVolumeManager
{
	public IOutputRepositoryFile createRepositoryFile(String fileName, ISessionInfo sessionInfo)
			throws RepositoryException;

	public IOutputRepositoryFile renameRepositoryFile(IOutputRepositoryFile file, String fileName,
			ITask task) throws RepositoryException;

	public void registerBurstRepositoryFile(IOutputRepositoryFile file, ITask task)
			throws RepositoryException;

	public List<String> getUserRoles(String user, ISessionInfo sessionInfo);
}
