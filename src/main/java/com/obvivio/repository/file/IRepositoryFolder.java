package com.obvivio.repository.file;

/**
 * A folder of the repository.
 */
public interface IRepositoryFolder {
}
