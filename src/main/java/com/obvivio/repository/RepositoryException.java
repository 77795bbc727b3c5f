/*
 * Defines the repository layer's localized exception, with numeric error codes from 19000 to 19064
 * and a table that maps each code to a message key. The key for an instance is found by
 * subtracting the base code from its error code and indexing the table, so codes and table entries
 * must stay contiguous and in the same order. The resource bundle name is supplied separately by
 * getMsgResource. Constructors forward to the localized parent, and two of the three that take a
 * cause also adopt that cause's stack trace.
 */
package com.obvivio.repository;

import com.obvivio.common.localization.ActuLocalizedException;

import java.util.List;
import java.util.Locale;

/**
 * getMsgId only resolves a key for the codes declared below.
 */
public class RepositoryException extends ActuLocalizedException {
	/**
	 * Fixed so that serialized instances stay readable across builds; changing it makes previously
	 * serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 5933985052732769713L;
	
	/**
	 * Resource bundle name returned by getMsgResource, alongside the message key returned by
	 * getMsgId.
	 */
	private static final java.lang.String msgResource = "com.obvivio.repository.resources.Messages";

	/**
	 * Offset that getMsgId subtracts to turn an error code into an index into errorMsgMap; being
	 * package-private, it is visible only within this package.
	 */
	static final int ERROR_CODE_BASE = 19000;

	/**
	 * Equal to the base, so it maps to index 0; each following code is one higher than the one
	 * before, with no gaps, which the index arithmetic in getMsgId depends on.
	 */
	public static final int NO_ERROR = 19000;
	public static final int TRANSIENT_WORKSPACE_INITIALIZED = 19001;
	public static final int TRANSIENT_WORKSPACE_ERROR = 19002;
	public static final int TRANSIENT_WORKSPACE_IS_NULL = 19003;
	public static final int TRANSIENT_WORKSPACE_NOT_FOUND = 19004;
	public static final int TRANSIENT_STORE_INIT_FAILED = 19005;
	public static final int TRANSIENT_STORE_SIZE_EXCEED = 19006;
	public static final int REPOSITORY_FILE_INVALID = 19007;
	public static final int REPOSITORY_SECURITY_ERROR = 19008;
	public static final int REPOSITORY_FILE_OWNER_ERROR = 19009;
	public static final int TRANSIENT_FILE_CREATTION_ERROR = 19010;
	public static final int TRANSIENT_FILE_OUTPUTSTREAM_ERROR = 19011;
	public static final int TRANSIENT_FILE_DELETE_ERROR = 19012;
	public static final int TRANSIENT_FILE_INPUTSTREAM_FAIL = 19013;
	public static final int FILE_INPUTSTREAM_ERROR = 19014;
	public static final int REPOSITORY_DELETE_ERROR = 19015;
	public static final int REPOSITORY_GET_PHYSICAL_PATH_ERROR = 19016;
	public static final int REPOSITORY_EDIT_ERROR = 19017;
	public static final int REPOSITORY_GET_OUTPUT_STREAM_ERROR = 19018;
	public static final int REPOSITORY_SAVE_NO_DATA_ERROR = 19019;
	public static final int REPOSITORY_SAVE_ERROR = 19020;
	public static final int REPOSITORY_LOGIN_NO_USER_NAME_ERROR = 19021;
	public static final int REPOSITORY_LOGIN_ERROR = 19022;
	public static final int REPOSITORY_PATH_NOT_FOUND_ERROR = 19023;
	public static final int REPOSITORY_CREATE_REPOSITORY_ERROR = 19024;
	public static final int REPOSITORY_CREATE_TMP_FILE_ERROR = 19025;
	public static final int REPOSITORY_GET_FILE_ITERATOR_ERROR = 19026;
	public static final int REPOSITORY_CREATE_FOLDER_ERROR = 19027;
	public static final int REPOSITORY_CREATE_FOLDER_NOT_NODE_ERROR = 19028;
	public static final int REPOSITORY_CREATE_FILE_ERROR = 19029;
	public static final int REPOSITORY_FOLDER_NAME_ERROR = 19030;
	public static final int REPOSITORY_FOLDER_PATH_ERROR = 19031;
	public static final int REPOSITORY_GET_FOLDER_ERROR = 19032;
	public static final int REPOSITORY_FILE_NAME_ERROR = 19033;
	public static final int REPOSITORY_FILE_PATH_ERROR = 19034;
	public static final int REPOSITORY_GET_FILE_ERROR = 19035;
	public static final int REPOSITORY_FILE_NODE_TYPE_ERROR = 19036;
	public static final int REPOSITORY_NOT_NODE_ERROR = 19037;
	/**
	 * Worked example: 19038 minus 19000 gives index 38, and that table entry holds this constant
	 * with the key repository.file.exists.
	 */
	public static final int REPOSITORY_FILE_EXISTS = 19038;
	public static final int REPOSITORY_PARENT_NODE_ERROR = 19039;
	public static final int REPOSITORY_FILE_PERMISSION_ERROR = 19040;
	public static final int REPOSITORY_GET_ROOT_ERROR = 19041;
	public static final int REPOSITORY_GET_HOME_FOLER_ERROR = 19042;
	public static final int REPOSITORY_FILE_READ_PERMISSION_ERROR = 19043;
	/**
	 * Shares its message key with the five LOGIN_ERROR_INVALID codes further down, so all six
	 * resolve to the same key while still being told apart by number.
	 */
	public static final int LOGIN_ERROR = 19044;
	public static final int OPERATION_UNAUTHORIZED = 19045;
	public static final int REMOTE_FOLDER_ERROR = 19046;
	public static final int REMOTE_FILE_ERROR = 19047;
	public static final int REMOTE_FOLDER_UPDATE_ERROR = 19048;
	public static final int UPLOAD_FILE_ERROR = 19049;
	public static final int DOWNLOAD_FILE_IO_ERROR = 19050;
	public static final int DOWNLOAD_FILE_ERROR = 19051;
	public static final int RENAME_FILE_ERROR = 19052;
	public static final int CANNOT_RENAME_TRANSIENT_FILE = 19053;
	public static final int CREATE_FILE_ERROR = 19054;
	public static final int REGISTER_BURST_FILE_ERROR = 19055;
	public static final int REGISTER_FILE_ERROR = 19056;
	/**
	 * These five login codes differ only in number; each of their table entries points at
	 * login.error.
	 */
	public static final int LOGIN_ERROR_INVALID_USERNAME_OR_PASSWORD = 19057;
	public static final int LOGIN_ERROR_INVALID_SERVER = 19058;
	public static final int LOGIN_ERROR_INVALID_VOLUME = 19059;
	public static final int LOGIN_ERROR_INVALID_SERVER_OR_PORT = 19060;
	public static final int LOGIN_ERROR_INVALID_PORT = 19061;
	public static final int REPOSITORY_GET_USER_ACL_ERROR = 19062;
	public static final int REPOSITORY_MISSING_TRANSIENT_FILE = 19063;
	/**
	 * Highest code; its entry is the last of the 65 in errorMsgMap, so a new code would take 19065
	 * and have its entry appended at the end.
	 */
	public static final int REPOSITORY_MISSING_BIRTPAGESECURE_LICENSE_ERROR = 19064;
	
	
	/**
	 * The table is indexed by code minus ERROR_CODE_BASE, not searched, so position i must hold
	 * code 19000 plus i. Inserting or reordering entries makes getMsgId return another code's key.
	 * Only getErrorMsg of each item is read in this class.
	 */
	private static final ErrorItem[] errorMsgMap = {
			new ErrorItem(NO_ERROR, "repository.no.error"),
			new ErrorItem(TRANSIENT_WORKSPACE_INITIALIZED, "transient.workspace.initialized"),
			new ErrorItem(TRANSIENT_WORKSPACE_ERROR, "transient.workspace.init.error"),
			new ErrorItem(TRANSIENT_WORKSPACE_IS_NULL, "transient.workspace.is.null"),
			new ErrorItem(TRANSIENT_WORKSPACE_NOT_FOUND, "transient.workspace.not.found"),
			new ErrorItem(TRANSIENT_STORE_INIT_FAILED, "transient.store.init.failed"),
			new ErrorItem(TRANSIENT_STORE_SIZE_EXCEED, "transient.store.size.exceed"),
			new ErrorItem(REPOSITORY_FILE_INVALID, "repository.file.invalid"),
			new ErrorItem(REPOSITORY_SECURITY_ERROR, "repository.security.error"),
			new ErrorItem(REPOSITORY_FILE_OWNER_ERROR, "repository.file.owner.error"),
			new ErrorItem(TRANSIENT_FILE_CREATTION_ERROR, "transient.file.creation.error"),
			new ErrorItem(TRANSIENT_FILE_OUTPUTSTREAM_ERROR, "transient.file.outputstream.error"),
			new ErrorItem(TRANSIENT_FILE_DELETE_ERROR, "transient.file.delete.error"),
			new ErrorItem(TRANSIENT_FILE_INPUTSTREAM_FAIL, "transient.file.inputstream.error"),
			new ErrorItem(FILE_INPUTSTREAM_ERROR, "file.inputstream.error"),
			new ErrorItem(REPOSITORY_DELETE_ERROR, "repository.delete.error"),
			new ErrorItem(REPOSITORY_GET_PHYSICAL_PATH_ERROR, "repository.get.physical.path.error"),
			new ErrorItem(REPOSITORY_EDIT_ERROR, "repository.edit.error"),
			new ErrorItem(REPOSITORY_GET_OUTPUT_STREAM_ERROR, "repository.get.output.stream.error"),
			new ErrorItem(REPOSITORY_SAVE_NO_DATA_ERROR, "repository.save.no.data.error"),
			new ErrorItem(REPOSITORY_SAVE_ERROR, "repository.save.error"),
			new ErrorItem(REPOSITORY_LOGIN_NO_USER_NAME_ERROR, "repository.login.no.user.name.error"),
			new ErrorItem(REPOSITORY_LOGIN_ERROR, "repository.login.error"),
			new ErrorItem(REPOSITORY_PATH_NOT_FOUND_ERROR, "repository.path.not.found.error"),
			new ErrorItem(REPOSITORY_CREATE_REPOSITORY_ERROR, "repository.create.repository.error"),
			new ErrorItem(REPOSITORY_CREATE_TMP_FILE_ERROR, "repository.create.tmp.file.error"),
			new ErrorItem(REPOSITORY_GET_FILE_ITERATOR_ERROR, "repository.get.file.iterator.error"),
			new ErrorItem(REPOSITORY_CREATE_FOLDER_ERROR, "repository.create.folder.error"),
			new ErrorItem(REPOSITORY_CREATE_FOLDER_NOT_NODE_ERROR, "repository.create.folder.not.node.error"),
			new ErrorItem(REPOSITORY_CREATE_FILE_ERROR, "repository.create.file.error"),
			new ErrorItem(REPOSITORY_FOLDER_NAME_ERROR, "repository.folder.name.error"),
			new ErrorItem(REPOSITORY_FOLDER_PATH_ERROR, "repository.folder.path.error"),
			new ErrorItem(REPOSITORY_GET_FOLDER_ERROR, "repository.get.folder.error"),
			new ErrorItem(REPOSITORY_FILE_NAME_ERROR, "repository.file.name.error"),
			new ErrorItem(REPOSITORY_FILE_PATH_ERROR, "repository.file.path.error"),
			new ErrorItem(REPOSITORY_GET_FILE_ERROR, "repository.get.file.error"),
			new ErrorItem(REPOSITORY_FILE_NODE_TYPE_ERROR, "repository.file.node.type.error"),
			new ErrorItem(REPOSITORY_NOT_NODE_ERROR, "repository.not.node.error"),
			new ErrorItem(REPOSITORY_FILE_EXISTS, "repository.file.exists"),
			new ErrorItem(REPOSITORY_PARENT_NODE_ERROR, "repository.parent.node.error"),
			new ErrorItem(REPOSITORY_FILE_PERMISSION_ERROR, "repository.file.permission.error"),
			new ErrorItem(REPOSITORY_GET_ROOT_ERROR, "repository.get.root.error"),
			new ErrorItem(REPOSITORY_GET_HOME_FOLER_ERROR, "repository.get.home.error"),
			new ErrorItem(REPOSITORY_FILE_READ_PERMISSION_ERROR, "repository.file.read.permission.error"),
			new ErrorItem(LOGIN_ERROR, "login.error"),
			new ErrorItem(OPERATION_UNAUTHORIZED, "operation.unauthorized"),
			new ErrorItem(REMOTE_FOLDER_ERROR, "remote.folder.error"),
			new ErrorItem(REMOTE_FILE_ERROR, "remote.file.error"),
			new ErrorItem(REMOTE_FOLDER_UPDATE_ERROR, "remote.folder.update.error"),
			new ErrorItem(UPLOAD_FILE_ERROR, "upload.file.error"),
			new ErrorItem(DOWNLOAD_FILE_IO_ERROR, "download.file.io.error"),
			new ErrorItem(DOWNLOAD_FILE_ERROR, "download.file.error"),
			new ErrorItem(RENAME_FILE_ERROR, "rename.file.error"),
			new ErrorItem(CANNOT_RENAME_TRANSIENT_FILE, "cannot.rename.transient.file"),
			new ErrorItem(CREATE_FILE_ERROR, "create.file.error"),
			new ErrorItem(REGISTER_BURST_FILE_ERROR, "register.burst.file.error"),
			new ErrorItem(REGISTER_FILE_ERROR, "register.file.error"),
			new ErrorItem(LOGIN_ERROR_INVALID_USERNAME_OR_PASSWORD, "login.error"),
			new ErrorItem(LOGIN_ERROR_INVALID_SERVER, "login.error"),
			new ErrorItem(LOGIN_ERROR_INVALID_VOLUME, "login.error"),
			new ErrorItem(LOGIN_ERROR_INVALID_SERVER_OR_PORT, "login.error"),
			new ErrorItem(LOGIN_ERROR_INVALID_PORT, "login.error"),
			new ErrorItem(REPOSITORY_GET_USER_ACL_ERROR, "get.user.acl.error"),
			new ErrorItem(REPOSITORY_MISSING_TRANSIENT_FILE, "repository.missing.transient.file"),
			new ErrorItem(REPOSITORY_MISSING_BIRTPAGESECURE_LICENSE_ERROR, "repository.missing.birtpagesecure.license.error"),
	};

	/**
	 * Forwards the code, fallback message and locale unchanged; the stack trace stays the one
	 * captured when this exception is constructed.
	 */
	public RepositoryException(int errorCode, String defaultMsg, Locale userLocale) {
		super(errorCode, defaultMsg, userLocale);
	}

	/**
	 * Replacing the trace with the cause's makes logs show where the underlying failure was thrown
	 * rather than where it was wrapped; with a null cause, the trace captured here is kept.
	 */
	public RepositoryException(int errorCode, String defaultMsg,
			Throwable cause, Locale userLocale) {
		super(errorCode, defaultMsg, cause, userLocale);
		if (cause != null)
			setStackTrace(cause.getStackTrace());
	}
	
	/**
	 * Adopts the cause's trace in the same way as the constructor above, for callers that have a
	 * cause but no fallback message.
	 */
	public RepositoryException(int errorCode, Throwable cause, Locale userLocale) {
		super(errorCode, cause, userLocale);
		if (cause != null)
			setStackTrace(cause.getStackTrace());
	}

	public RepositoryException(int errorCode, Locale userLocale) {
		super(errorCode, userLocale);
	}

	/**
	 * The first argument is forwarded as the error code whatever value it holds, together with a
	 * custom message and one parameter.
	 */
	public RepositoryException(int transientWorkspaceIsNull,
			String customMessage, String parameter, Locale userLocale) {
		super(transientWorkspaceIsNull, customMessage, parameter, userLocale);
	}

	/**
	 * The raw list is passed through unchanged to the parent.
	 */
	public RepositoryException(int errorCode, List pList, Locale userLocale) {
		super(errorCode, pList, userLocale);
	}
	
	/**
	 * Unlike the other two cause-taking constructors, this one keeps the trace captured at
	 * construction even when a cause is given.
	 */
	public RepositoryException(int errorCode, String defaultMsg,
			String defaultMsgId, Throwable cause, Locale userLocale) {
		super(errorCode, defaultMsg, defaultMsgId, cause, userLocale);
	}

	/**
	 * Overrides the parent hook with this package's bundle name, which is the same for every
	 * instance.
	 */
	protected java.lang.String getMsgResource() {
		return msgResource;
	}

	/**
	 * Get error message id
	 */
	protected java.lang.String getMsgId() {
		// Example: code 19022 gives index 22 and the key repository.login.error. A code below
		// 19000 or above 19064 puts the index outside the array and throws
		// ArrayIndexOutOfBoundsException.
		return errorMsgMap[getErrorCode() - ERROR_CODE_BASE].getErrorMsg();
	}
}
