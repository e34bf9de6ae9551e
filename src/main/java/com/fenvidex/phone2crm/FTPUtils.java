package com.fenvidex.phone2crm;

import com.fenvidex.phone2crm.tools.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;

public class FTPUtils{
	private String ftpAddress;

	private String ftpLogin;
	private String ftpPassword;
	private File fileToUpload;
	private String ftpAbsolutePath;
	private String fileUploadFilepathPrefix = "";

	public boolean checkConnection() {
		try {
			ftpAddress = Prefs.getPrefsPtr().getFtpIp();
			// A port that is not a number throws here, and the outer catch turns that into false.
			int port = Integer.valueOf(Prefs.getPrefsPtr().getFtpPort());
			ftpLogin = Prefs.getPrefsPtr().getFtpLogin();
			ftpPassword = Prefs.getPrefsPtr().getFtpPassword();
			FTPClient client;
			try {
				client = new FTPClient();
				client.connect(ftpAddress, port);
				// A refused login skips the probe and falls through to return false.
				if (client.login(ftpLogin, ftpPassword)) {
					client.enterLocalPassiveMode();
					boolean c = checkConnectionWithOneRetry(client);
					client.logout();
					client.disconnect();
					return c;
				}
			} catch (Exception e) {
				Log.e("Phone2CRM->", "checkConnection E: " + e.getMessage());
			}
		} catch (Exception e) {
			Log.e("Phone2CRM->", "checkConnection E1:" + e.getMessage(), 5);
			return false;
		}
		return false;
	}


	private boolean reconnect(FTPClient client) {
		try {
			boolean b = client.sendNoOp();
			return b;
		} catch (IOException e) {
			Log.d("Phone2CRM->", "reconnect E:" + e.getMessage(), 5);
			return false;
		}
	}

	/**
	 * Sends NOOP, and if it returns false or throws a closed-connection, I/O or null-pointer
	 * error, calls reconnect, which only sends one more NOOP. The result is true if either NOOP
	 * succeeds.
	 */
	private boolean checkConnectionWithOneRetry(FTPClient client) {
		try {
			boolean b = client.sendNoOp();
			if (b) {
				return true;
			} else {
				return reconnect(client);
			}
		} catch (FTPConnectionClosedException e) {
			if (reconnect(client)) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			if (reconnect(client)) {
				return true;
			} else {
				return false;
			}
		} catch (NullPointerException e) {
			if (reconnect(client)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public void FtpUpload(File fileUploadPath) {
		this.fileToUpload = fileUploadPath;
	}

	/**
	 * Arguments in order: address, port, login, password, remote path prefix. They are read before
	 * the try, so fewer than five or a non-numeric port throws to the caller.
	 */
	public String doInBackground(String... params) {
		ftpAddress = params[0];
		int port = Integer.parseInt(params[1]);
		ftpLogin = params[2];
		ftpPassword = params[3];
		fileUploadFilepathPrefix = params[4];
		
		FTPClient client;
		boolean stored = false;
		try {
			client = new FTPClient();
			client.connect(ftpAddress, port);
			if (client.login(ftpLogin, ftpPassword)) {
				client.enterLocalPassiveMode();

				client.setFileType(FTP.BINARY_FILE_TYPE);
				FileInputStream fileInputStream = new FileInputStream(
						fileToUpload);
				// The remote path is the prefix joined directly to the file name, e.g. "uploads/"
				// and "a.csv" give "uploads/a.csv".
				ftpAbsolutePath = fileUploadFilepathPrefix
						+ fileToUpload.getName();
				Log.d("12345", ftpAbsolutePath);
				stored = client.storeFile(ftpAbsolutePath, fileInputStream);
				fileInputStream.close();
				client.logout();
				client.disconnect();
			}
		} catch (Exception e) {
			Log.e("Phone2CRM->", "FtpUpload E: " + e.getMessage());
		}
		return stored ? "ftp://" + ftpAddress + ":" + port + "/" + ftpAbsolutePath : "";
	}
	
}
