/*
 * Most operations build a parameter list that starts with AppID, DeviceID and UserID, with -1 as
 * UserID where the operation has no user. Call form-encodes that list, Post sends it, and
 * ToSyncResult turns the reply into a beSyncResult. File upload posts raw bytes instead, and file
 * download is a GET written straight to disk. Every transfer reports its size and duration to the
 * registry for the network figures.
 */
package synchronization;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import binaries.beBinary;
import exceptions.ExceptionManager;
import general.Registry;
import utilities.Utilities;

/**
 * Client of the sync server. Each operation is one HTTP POST to the REST base URL
 * (coreAppInfo.GetRestUrl()) followed by the operation's name, its parameters form-encoded; the
 * server answers a JSON object {"Result": enumSyncResult value, "ServerMessage": text, "Data": ...}.
 * A request that fails gives CONNECTIONERROR, never an exception.
 */
public class MobileSync {

	/**
	 * In milliseconds: 20 s to connect and 45 s to wait for data, for every request made here.
	 */
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 45000;

	public beSyncResult GetAppInfo(int appId, String deviceId, int userId) {
		return Call("GetAppInfo", Ids(appId, deviceId, userId));
	}

	public beSyncResult GetNewData(int appId, String deviceId, int userId) {
		return Call("GetNewData", Ids(appId, deviceId, userId));
	}

	public beSyncResult SendTxACKs(JSONArray acks) {
		// The app and device come from the registry, and UserID goes as -1.
		ArrayList<beRestParam> params = Ids(Registry.GetInstance().GetApplicationID(), Registry.GetInstance().GetDeviceID(), -1);
		// The ACK array travels as its JSON text in a single form field.
		params.add(new beRestParam("ACKs", acks.toString()));
		return Call("SendTxACKs", params);
	}

	public beSyncResult UploadData(int appId, String deviceId, int userId, String xml) {
		ArrayList<beRestParam> params = Ids(appId, deviceId, userId);
		params.add(new beRestParam("XML", xml));
		return Call("UploadData", params);
	}

	// Rows with binary columns, Base64 in the XML
	public beSyncResult UploadData_SOAP(int appId, String deviceId, int userId, String xml) {
		ArrayList<beRestParam> params = Ids(appId, deviceId, userId);
		params.add(new beRestParam("XML", xml));
		return Call("UploadData_SOAP", params);
	}

	public beSyncResult RegisterToPushNotification(String token) {
		ArrayList<beRestParam> params = Ids(Registry.GetInstance().GetApplicationID(), Registry.GetInstance().GetDeviceID(), -1);
		params.add(new beRestParam("Token", token));
		return Call("RegisterToPushNotification", params);
	}

	public beSyncResult UpdateVersion(int appId, String deviceId, int versionCode, String deviceInfo) {
		ArrayList<beRestParam> params = Ids(appId, deviceId, -1);
		// Numbers go as decimal text, as every form value does.
		params.add(new beRestParam("VersionCode", String.valueOf(versionCode)));
		params.add(new beRestParam("DeviceInfo", deviceInfo));
		return Call("UpdateVersion", params);
	}

	public beSyncResult ProcessRawDataRequest(int appId, String deviceId, int userId, String tableName, int timeout) {
		ArrayList<beRestParam> params = Ids(appId, deviceId, userId);
		params.add(new beRestParam("TableName", tableName));
		params.add(new beRestParam("Timeout", String.valueOf(timeout)));
		return Call("ProcessRawDataRequest", params);
	}

	public beSyncResult GetModuleInfo(int appId, String deviceId, String token, String module, int id, String fromDate, String toDate, String extra, String lang) {
		// UserID is sent as -1; any of the string values below that is null is sent as an empty
		// value by Call.
		ArrayList<beRestParam> params = Ids(appId, deviceId, -1);
		params.add(new beRestParam("Token", token));
		params.add(new beRestParam("Module", module));
		params.add(new beRestParam("ID", String.valueOf(id)));
		params.add(new beRestParam("FromDate", fromDate));
		params.add(new beRestParam("ToDate", toDate));
		params.add(new beRestParam("Extra", extra));
		params.add(new beRestParam("Lang", lang));
		return Call("GetModuleInfo", params);
	}

	// The file's bytes are the body; the folder and name go in the query
	public beSyncResult uploadFile(String remoteFolder, String localPath, String fileName) {
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// The whole file is read into memory and posted as one body, so its size is bounded by
			// the memory available.
			InputStream in = new FileInputStream(localPath);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				content.write(buffer, 0, read);
			in.close();
			// The relative part is resolved against the REST base URL: a base whose path is /api/
			// yields /api/uploadFile, while a base path without the final slash would have its
			// last segment replaced.
			URL url = new URL(new URL(Registry.GetInstance().coreAppInfo.GetRestUrl()), "uploadFile?RemoteFolder="
					+ URLEncoder.encode(remoteFolder, "UTF-8") + "&FileName=" + URLEncoder.encode(fileName, "UTF-8"));
			return ToSyncResult(Post(url, "application/octet-stream", content.toByteArray()));
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "uploadFile", false);
			// String.valueOf turns a null exception message into the text "null" instead of
			// failing.
			return new beSyncResult(beSyncResult.enumSyncResult.CONNECTIONERROR, String.valueOf(ex.getMessage()));
		}
	}

	// A GET of the url (relative to the REST base URL) into the binaries folder
	public beSyncResult downloadFile(String url, beBinary binary) {
		HttpURLConnection connection = null;
		try {
			long start = System.currentTimeMillis();
			connection = (HttpURLConnection) new URL(new URL(Registry.GetInstance().coreAppInfo.GetRestUrl()), url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			// Any status other than 200 gives CONNECTIONERROR with the code, e.g. "HTTP 404", and
			// nothing is written to disk.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return new beSyncResult(beSyncResult.enumSyncResult.CONNECTIONERROR, "HTTP " + connection.getResponseCode());

			// The local name is the binary's FileName, or its GUID when FileName is null; a file
			// already there under that name is overwritten.
			File file = new File(Registry.BINARIES_FOLDER, binary.FileName != null ? binary.FileName : binary.GUID);
			long size = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				size += read;
			}
			out.close();
			in.close();
			// Reported only after the whole body is on disk, flagged as a download.
			ReportTransfer(start, size, true);

			// The binary's path and size are set only on success; on failure it is left as it was.
			binary.LocalPath = file.getPath();
			binary.SizeBytes = size;
			return new beSyncResult(beSyncResult.enumSyncResult.OK);
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "downloadFile", false);
			return new beSyncResult(beSyncResult.enumSyncResult.CONNECTIONERROR, String.valueOf(ex.getMessage()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private ArrayList<beRestParam> Ids(int appId, String deviceId, int userId) {
		ArrayList<beRestParam> params = new ArrayList<>();
		params.add(new beRestParam("AppID", String.valueOf(appId)));
		params.add(new beRestParam("DeviceID", deviceId));
		params.add(new beRestParam("UserID", String.valueOf(userId)));
		return params;
	}

	private beSyncResult Call(String operation, ArrayList<beRestParam> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (beRestParam param : params) {
				// Pairs are joined with "&", e.g. AppID 3 and DeviceID "a b" give
				// "AppID=3&DeviceID=a+b&...".
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(param.Name, "UTF-8")).append('=')
						.append(URLEncoder.encode(param.Value == null ? "" : param.Value, "UTF-8"));
			}
			// The operation name is resolved against the base URL the same way as in uploadFile.
			URL url = new URL(new URL(Registry.GetInstance().coreAppInfo.GetRestUrl()), operation);
			return ToSyncResult(Post(url, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8")));
		} catch (Exception ex) {
			// Published under the operation's name, so the log shows which call failed.
			ExceptionManager.Publish(ex, getClass().getSimpleName(), operation, false);
			return new beSyncResult(beSyncResult.enumSyncResult.CONNECTIONERROR, String.valueOf(ex.getMessage()));
		}
	}

	private beRestCallResult Post(URL url, String contentType, byte[] body) {
		HttpURLConnection connection = null;
		try {
			long start = System.currentTimeMillis();
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int code = connection.getResponseCode();
			// The upload is reported once the response code arrives, timed from the start of the
			// request, with the request body's length.
			ReportTransfer(start, body.length, false);
			// A non-200 status becomes a connection error, and the body is not read.
			if (code != HttpURLConnection.HTTP_OK)
				return new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, "HTTP " + code);

			// The timer restarts, so the download figure covers only reading the reply; its size
			// is the reply's length in characters.
			start = System.currentTimeMillis();
			String response = Utilities.convertInputStreamToString(connection.getInputStream());
			ReportTransfer(start, response.length(), true);
			return new beRestCallResult(response);
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "Post", false);
			return new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, String.valueOf(ex.getMessage()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private beSyncResult ToSyncResult(beRestCallResult call) {
		// A transport error keeps its message as the result's text.
		if (call.ErrorCode != beRestCallResult.enumErrorCode.OK)
			return new beSyncResult(beSyncResult.enumSyncResult.CONNECTIONERROR, call.Result);
		try {
			JSONObject answer = new JSONObject(call.Result);
			// Data may be missing, JSON null or any JSON value; objects and arrays come back as
			// their JSON text, and a missing or null Data as "".
			Object data = answer.opt("Data");
			return new beSyncResult(beSyncResult.enumSyncResult.fromInteger(answer.getInt("Result")),
					answer.optString("ServerMessage", ""), data == null || data == JSONObject.NULL ? "" : data.toString());
		} catch (Exception ex) {
			// A reply that isn't JSON or has no integer Result gives FAILED, carrying the raw text
			// for the log.
			return new beSyncResult(beSyncResult.enumSyncResult.FAILED, "Invalid answer: " + call.Result);
		}
	}

	// Size and time of a transfer, for the figures ProgressDialogSync shows
	private void ReportTransfer(long start, long bytes, boolean isDownload) {
		try {
			// At least 1 ms is passed, so a transfer that ends within the same millisecond never
			// reports a zero duration.
			Registry.GetInstance().calculateInfoNetwork(Math.max(1, System.currentTimeMillis() - start), bytes, isDownload);
		} catch (Exception ex) {
			// A reporting failure is only published and never changes the transfer's result.
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "ReportTransfer", false);
		}
	}
}
