/*
 * Sends locally stored SQLite rows, tracker messages and binary files to the server, and downloads
 * binaries marked for download. Table rows are read up to 100 at a time, each serialized into its
 * own XML Upload document, sent through MobileSync, then flagged as uploaded or deleted. Tracker
 * messages go one UDP datagram at a time, and each one waits for a reply. Binaries go either
 * through MobileSync or through the S3 TransferUtility, where UploadListener records the outcome
 * later. BINARIES_PROCESSING counts the binaries of the current batch still awaiting an outcome;
 * both UploadBinary and the listener callbacks decrement it.
 */
package synchronization;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import binaries.beBinary;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateTimeFunctions;
import general.Registry;
import general.enumAWSRepositories;

import gps.LocationService;

import java.io.File;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlSerializer;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class brSync {

	/**
	 * Set to the batch row count when an upload batch starts, decremented once per recorded
	 * outcome, and reset to 0 when a batch stops early or throws.
	 */
	public int BINARIES_PROCESSING = 0;
	/**
	 * Static, so the guard in SendTrackingByUDP holds across all brSync instances, not just one.
	 */
	public static boolean SOCKET_SENDING = false;
	/**
	 * Both are milliseconds, as DatagramSocket.setSoTimeout expects; the receive timeout is
	 * applied again before each reply, after the send timeout.
	 */
	public static int SOCKET_TIMEOUT_RECEIVING = 6000, SOCKET_TIMEOUT_SENDING = 6000;
	/**
	 * Size of the reply buffer; DatagramPacket truncates a longer reply to this many bytes.
	 */
	public static int BUFFER_SIZE = 2048;

	/**
	 * Each of these three lookups delegates to a fresh daSync instance and passes any filter
	 * through unchanged.
	 */
	public ArrayList<beSyncObject> GetSyncObjectsUpload() throws Exception {
		return new daSync().GetSyncObjectsUpload();
	}

	public ArrayList<beSyncObject> GetSyncObjects(String sFilter) throws Exception {
		return new daSync().GetSyncObjects(sFilter);
	}

	public ArrayList<beSyncObject> GetSyncObjectsWithAfterDownload() throws Exception {
		return new daSync().GetSyncObjectsWithAfterDownload();
	}

	/**
	 * Returns the result of the last row sent, or a default beSyncResult when no row matched; rows
	 * that fail upload stay unflagged and are picked up by a later call.
	 */
	public beSyncResult SendNewDataToServer(int companyId, String userName, int employeeId, beSyncObject oBE) {
		ConnectionManager cm = null;
		Cursor cur = null;
		boolean bUseSOAP = false;
		beSyncResult oResult = new beSyncResult();

		try {
			cm = new ConnectionManager();
			cm.GetConnection();
			SQLiteDatabase db = cm.sqliteDBInstance;

			String sQuery = "";
			// Taken before the rows are read so that the UPDATE or DELETE after upload only
			// touches rows whose UpdatedOn is not later than this moment; a row edited during the
			// upload keeps its pending state and is sent again.
			String sUTCNow = DateTimeFunctions.GetUTCDateTimeAsString();
			// LIMIT 100 caps one call; any further rows wait for the next call.
			if(!oBE.FilterToApply.equals("")) sQuery = "SELECT * FROM " + oBE.TableName + " WHERE " + oBE.FilterToApply + " LIMIT 100;";
			else sQuery = "SELECT * FROM " + oBE.TableName + " LIMIT 100;";

			cur = db.rawQuery(sQuery, null);
			if (cur != null && cur.getCount() > 0) {

				// Only names in this comma-separated list are serialized, each trimmed, and only
				// if the matching schema also has a non-empty type for it.
				String[] sColumnNamesSplit = oBE.MappedColumns.split(",");
				Hashtable<String, String> oColumnSchema = cm.GetFieldsSchema(oBE.TableName);
				Hashtable<String, String> oKeysSchema = cm.GetKeyFieldsSchema(oBE.TableName);
				MobileSync oSync = new MobileSync();
				daSync oDaSync = new daSync();
				SyncAgent oAgent = SyncAgent.GetInstance();

				XmlSerializer xmlSerializer = null;
				StringWriter writer;

				// A CONNECTIONERROR result ends the loop after the row that caused it; any other
				// failure moves on to the next row.
				while (cur.moveToNext() && oResult.Result != beSyncResult.enumSyncResult.CONNECTIONERROR) {
					xmlSerializer = Xml.newSerializer();
					writer = new StringWriter();
					oResult.ServerMessage = "";
					xmlSerializer.setOutput(writer);
					xmlSerializer.startDocument("UTF-8", true);
					xmlSerializer.startTag("", "Upload");
					xmlSerializer.startTag("", oBE.TableName);
					// Reset per row; it becomes true as soon as one column holds a blob longer
					// than one byte, which routes the whole row through the SOAP upload.
					bUseSOAP = false;

					String sKeys = "";
					// First pass, over key columns only: each value becomes an attribute of the
					// table element and is also added to sKeys, e.g. ID 5 and Name a'b give
					// "ID='5' AND Name='a''b'".
					for (int i = 0; i < sColumnNamesSplit.length; i++) {
						try {
							String sColumnName = sColumnNamesSplit[i].trim();
							String sType = oKeysSchema.get(sColumnName);
							if (sType == null || sType.equals("")) continue;

							int nIndex = cur.getColumnIndex(sColumnName);
							if (nIndex > -1) {
								String sColumnValue = null;
								int nColumnType = cur.getType(nIndex);

								switch (nColumnType) {
									case Cursor.FIELD_TYPE_BLOB:
										byte[] blob = cur.getBlob(nIndex);
										// A blob of length 0 or 1 is sent as the text "null";
										// longer blobs are Base64 encoded, and the DEFAULT flag
										// inserts line breaks every 76 characters.
										if(blob.length > 1) {
											sColumnValue = Base64.encodeToString(blob, android.util.Base64.DEFAULT);
											bUseSOAP = true;
										} else sColumnValue = "null";
										break;
									case Cursor.FIELD_TYPE_INTEGER:
										sColumnValue = String.valueOf(cur.getInt(nIndex));
										break;
									case Cursor.FIELD_TYPE_FLOAT:
										sColumnValue = String.valueOf(cur.getDouble(nIndex));
										break;
									case Cursor.FIELD_TYPE_STRING:
										sColumnValue = cur.getString(nIndex);
										break;
									// getString on a NULL field returns null, so the column is
									// skipped by the check below.
									case Cursor.FIELD_TYPE_NULL:
										sColumnValue = cur.getString(nIndex);
										break;
									default:
										sColumnValue = cur.getString(nIndex);
										break;
								}

								// Null values appear neither in the XML nor in sKeys.
								if (sColumnValue == null) continue;
								xmlSerializer.attribute("", sColumnName, sColumnValue);
								// Quotes are doubled so the value stays a single SQL literal
								String sEscapedValue = sColumnValue.replace("'", "''");
								if (sKeys.equals("")) sKeys = sColumnName + "='" + sEscapedValue + "'";
								else sKeys += " AND " + sColumnName + "='" + sEscapedValue + "'";
							}
						} catch (Exception ex) {
							// A failure on one column is logged and only that column is left out;
							// the rest of the row is still sent.
							ExceptionManager.Publish(ex, getClass().getSimpleName(), "SendNewDataToServer.KeyColumns", false);
						}
					}

					// Second pass, over every mapped column in the full schema (keys included):
					// each value becomes a child element with text content.
					for (int i = 0; i < sColumnNamesSplit.length; i++) {
						try {
							String sColumnName = sColumnNamesSplit[i].trim();
							String sType = oColumnSchema.get(sColumnName);
							if (sType == null || sType.equals("")) continue;

							int nIndex = cur.getColumnIndex(sColumnName);
							if (nIndex > -1) {
								String sColumnValue = null;
								int nColumnType = cur.getType(nIndex);

								switch (nColumnType) {
									case Cursor.FIELD_TYPE_BLOB:
										byte[] blob = cur.getBlob(nIndex);
										if(blob.length > 1) {
											sColumnValue = Base64.encodeToString(blob, android.util.Base64.DEFAULT);
											bUseSOAP = true;
										} else sColumnValue = "null";
										break;
									case Cursor.FIELD_TYPE_INTEGER:
										sColumnValue = String.valueOf(cur.getInt(nIndex));
										break;
									case Cursor.FIELD_TYPE_FLOAT:
										sColumnValue = String.valueOf(cur.getDouble(nIndex));
										break;
									case Cursor.FIELD_TYPE_STRING:
										sColumnValue = cur.getString(nIndex);
										break;
									case Cursor.FIELD_TYPE_NULL:
										sColumnValue = cur.getString(nIndex);
										break;
									default:
										sColumnValue = cur.getString(nIndex);
										break;
								}

								if (sColumnValue == null) continue;
								xmlSerializer.startTag("", sColumnName);
								xmlSerializer.text(sColumnValue);
								xmlSerializer.endTag("", sColumnName);
							}
						} catch (Exception ex) {
							ExceptionManager.Publish(ex, getClass().getSimpleName(), "SendNewDataToServer.Elements", false);
						}
					}

					xmlSerializer.endTag("", oBE.TableName);
					xmlSerializer.endTag("", "Upload");
					xmlSerializer.endDocument();

					String sXML = writer.toString();
					// Drops everything up to and including the first '>', which removes the XML
					// declaration, e.g. "<?xml ...?><Upload>..." becomes "<Upload>...".
					sXML = sXML.substring(sXML.indexOf(">") + 1, sXML.length());
					if(bUseSOAP) oResult = oSync.UploadData_SOAP(companyId, userName, employeeId, sXML);
					else oResult = oSync.UploadData(companyId, userName, employeeId, sXML);

					if (oResult.Result == beSyncResult.enumSyncResult.OK) {
						oAgent.TotalMessagesSent++;
						oAgent.SyncFails = 0;

						//We need to Update the Objects as Sync to avoid sending them to the server.
						String sSQLUpdate = "";
						// Rows of ExceptionsLog and Tracker are deleted once sent; rows of other
						// tables stay and get Uploaded = 1.
						if (!oBE.TableName.equals("ExceptionsLog") && !oBE.TableName.equals("Tracker")) {
							sSQLUpdate = "UPDATE " + oBE.TableName + " SET Uploaded = 1";
						}
						else {
							sSQLUpdate = "DELETE FROM " + oBE.TableName;
						}

						// Example with sKeys "ID='5'" and filter "Uploaded = 0": "UPDATE T SET
						// Uploaded = 1 WHERE ID='5' AND Uploaded = 0 AND UpdatedOn <= '<now>'".
						// With no key values the statement covers every row matching the filter,
						// not just the row sent.
						if (!sKeys.equals("")) {
							sSQLUpdate += " WHERE " + sKeys;
							if (!oBE.FilterToApply.equals("")) sSQLUpdate += " AND " + oBE.FilterToApply + " AND UpdatedOn <= '" + sUTCNow + "'";
							else sSQLUpdate += " AND UpdatedOn <= '" + sUTCNow + "'";
						}
						else if (!oBE.FilterToApply.equals("")) sSQLUpdate += " WHERE " + oBE.FilterToApply + " AND UpdatedOn <= '" + sUTCNow + "'";
						else sSQLUpdate += " WHERE UpdatedOn <= '" + sUTCNow + "'";
						oDaSync.ExecuteQuery(sSQLUpdate);

					} else {
						// SyncFails counts consecutive failures; it goes back to 0 on the next
						// successful row.
						oAgent.TotalMessagesFailed++;
						oAgent.SyncFails++;
					}
				}
			}
		} catch (Exception ex) {
			// An exception here ends the whole batch; oResult is returned as it stood at that
			// point.
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "SendNewDataToServer", true);
		} finally {
			if (cur != null) cur.close();
			if (cm != null) cm.CloseConnection();
		}

		return oResult;
	}

	/**
	 * Sends pending Tracker messages as UDP datagrams and marks each one uploaded once any reply
	 * arrives for it.
	 */
	public void SendTrackingByUDP(String sMacAddress, int nCompanyID, beSyncObject oBE) {
		try {
			// A call made while another send is running returns at once without doing anything.
			if(!SOCKET_SENDING) {
				SOCKET_SENDING = true;
				ConnectionManager cm = null;
				Cursor cur = null;
				try {
					cm = new ConnectionManager();
					cm.GetConnection();
					SQLiteDatabase db = cm.sqliteDBInstance;
					String sQuery = "SELECT ID, Message FROM Tracker WHERE Uploaded = 0 LIMIT 100;";
					// A non-empty filter replaces the whole WHERE clause, including the Uploaded =
					// 0 condition.
					if (oBE != null && !oBE.FilterToApply.equals("")) sQuery = "SELECT ID, Message FROM Tracker WHERE " + oBE.FilterToApply + " LIMIT 100;";

					cur = db.rawQuery(sQuery, null);
					if (cur != null && cur.getCount() > 0) {
						DatagramPacket oPacket = null;
						DatagramSocket oSocket = null;
						daSync oDaSync = new daSync();
						SyncAgent oAgent = SyncAgent.GetInstance();
						String sPackedMessage;
						int nErrorCount = 0;

						// Address and port come from LocationService.Settings, read once per call.
						InetAddress address = InetAddress.getByName(LocationService.Settings.ServerIP);
						int nPort = LocationService.Settings.ServerPort;
						byte[] oData = null;

						oSocket = new DatagramSocket();
						try {
							oSocket.setSoTimeout(SOCKET_TIMEOUT_SENDING);
							// Stops after 3 exceptions in a row; each acknowledged message resets
							// the count to 0.
							while (cur.moveToNext() && nErrorCount < 3) {
								try {
									String sMSGID = cur.getString(0);
									sPackedMessage = cur.getString(1);
									// The [MESSAGEID] placeholder inside the stored message is
									// replaced with the row ID before sending.
									sPackedMessage = sPackedMessage.replace("[MESSAGEID]", sMSGID);
									// getBytes uses the platform default charset.
									oData = sPackedMessage.getBytes();
									oPacket = new DatagramPacket(oData, oData.length, address, nPort);
									oSocket.send(oPacket);

									byte[] lMsg = new byte[BUFFER_SIZE];
									DatagramPacket dp = new DatagramPacket(lMsg, lMsg.length);
									oSocket.setSoTimeout(SOCKET_TIMEOUT_RECEIVING);
									// Blocks for up to SOCKET_TIMEOUT_RECEIVING ms; a timeout
									// throws and is counted as an error in the catch below.
									oSocket.receive(dp);

									// getData returns the receive buffer itself, which is
									// BUFFER_SIZE bytes long, so any datagram that arrives marks
									// the row, whatever its content.
									byte[] oReceivedData = dp.getData();
									if(oReceivedData != null && oReceivedData.length > 0) {
										oDaSync.ExecuteQuery("UPDATE Tracker SET Uploaded = 1 WHERE ID = " + sMSGID);
										try {
											oAgent.TotalUDPMessagesSent++;
											oAgent.SyncUDPFails = 0;
											nErrorCount = 0;
										} catch (Exception ex) {}
									} else {
										oAgent.TotalUDPMessagesFailed++;
										oAgent.SyncUDPFails++;
									}
								} catch (Exception ex) {
									nErrorCount++;
									oAgent.TotalUDPMessagesFailed++;
									oAgent.SyncUDPFails++;
								}
							}
						} catch (Exception ex) {
							//Nothing to do
						} finally {
							// The socket is closed on every path out of the send loop.
							if (!oSocket.isClosed()) oSocket.close();
						}
					}
				} catch (Exception ex) {
					ExceptionManager.Publish(ex, getClass().getSimpleName(), "SendTrackingByUDP", false);
				} finally {
					if (cur != null) cur.close();
					if (cm != null) cm.CloseConnection();
				}

				SOCKET_SENDING = false;
			}
		}
		catch (Exception ex) {
			//Nothing to do
		}
	}

	/**
	 * The registration runs on a new thread, so the caller does not wait on the network; failures
	 * inside the thread are published from there.
	 */
	public void RegisterToPushNotification(final String gcmToken) {
		try {
			new Thread(new Runnable() {
				public void run() {
					try {
						new MobileSync().RegisterToPushNotification(gcmToken);
					} catch (Exception e) {
						ExceptionManager.Publish(e, getClass().getSimpleName(), "RegisterToPushNotifications.Runnable");
					}
				}
			}).start();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "RegisterToPushNotification", false);
		}
	}

	public boolean Maintenance() {
		return new daSync().Maintenance();
	}

	/**
	 * Uploads up to 100 unexported binaries one at a time through UploadBinary, and stops at the
	 * first one that returns false. Attempts and TransferID are not read here, so each binary
	 * keeps the values beBinary starts it with. The method returns true unless the query itself
	 * throws.
	 */
	public boolean ExportBinariesToAWS(final String sUsername, final int nCompanyID) {
		ConnectionManager cm = null;
		Cursor cur = null;
		try {
			cm = new ConnectionManager();
			cm.GetConnection();
			SQLiteDatabase db = cm.sqliteDBInstance;

			String sQuery = "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, TypeID FROM Binaries WHERE Exported = 0 LIMIT 100;";
			cur = db.rawQuery(sQuery, null);
			if (cur != null && cur.getCount() > 0) {
				BINARIES_PROCESSING = cur.getCount();

				beBinary oBinaryTemp = new beBinary();
				boolean bUpload = true;
				while (cur.moveToNext() && bUpload) {
					oBinaryTemp = new beBinary();
					oBinaryTemp.GUID = cur.getString(cur.getColumnIndex("GUID"));
					oBinaryTemp.LocalPath = cur.getString(cur.getColumnIndex("LocalPath"));
					try {
						// The extension is the text after the last dot, e.g. "/a/photo.jpg" gives
						// "jpg"; a path with no dot makes lastIndexOf return -1, so the whole path
						// becomes the extension.
						oBinaryTemp.Extension = oBinaryTemp.LocalPath.substring(oBinaryTemp.LocalPath.lastIndexOf(".") + 1, oBinaryTemp.LocalPath.length());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					oBinaryTemp.TypeID = beBinary.enumBinaryType.fromInteger(cur.getInt(cur.getColumnIndex("TypeID")));
					bUpload = UploadBinary(oBinaryTemp);
				}

				// Clears the counter when the loop stopped early, since the remaining rows will
				// get no outcome.
				if(!bUpload) BINARIES_PROCESSING = 0;
			}
			return true;
		} catch (Exception ex) {
			BINARIES_PROCESSING = 0;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UploadBinariesToS3", false);
			return false;
		} finally {
			if (cur != null) cur.close();
			if (cm != null) cm.CloseConnection();
		}
	}

	/**
	 * Uploads one file to the bucket under the folder plus FileName.Extension and spins on the
	 * observer state until it leaves WAITING and IN_PROGRESS, holding the calling thread. Returns
	 * true only when the final state is COMPLETED; the attached listener records the result in the
	 * database as well.
	 */
	public boolean UploadFileToAWS(beBinary binary) {
		boolean bResult = false;
		try {
			String sRemoteFolder = binary.TypeID.GetRemoteFolder();
			String sFileName = binary.FileName + "." + binary.Extension;
			String sRemoteFileName = sRemoteFolder + sFileName;
			try {
				File oLocalPath = new File(binary.LocalPath);
				TransferUtility transferUtility = Registry.getTransferUtility(Registry.GetInstance().getApplicationContext());

				UploadListener uListener = new UploadListener(binary, sRemoteFolder, sFileName, binary.Extension);
				TransferObserver uObserver = transferUtility.upload(Registry.AWSRepository.bucketName(), sRemoteFileName, oLocalPath);
				uObserver.setTransferListener(uListener);

				while (uObserver.getState().equals(TransferState.WAITING) || uObserver.getState().equals(TransferState.IN_PROGRESS)) {}
				bResult = uObserver.getState().equals(TransferState.COMPLETED);
			} catch (Exception ex) {
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "UploadFileToAWS1", true);
				bResult = false;
			}
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UploadFileToAWS", true);
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Remote names use the GUID rather than FileName, e.g. folder "img/" with GUID g and extension
	 * jpg gives "img/g.jpg". Returns true once the binary has been handled, even if the server
	 * rejected it; false only on an exception, which makes the callers stop their loops.
	 */
	private boolean UploadBinary(beBinary binary) {
		boolean bResult = false;
		String sRemoteFolder;
		String sFileName;
		String sRemoteFileName;
		try {
			sRemoteFolder = binary.TypeID.GetRemoteFolder();
			sFileName = binary.GUID + "." + binary.Extension;
			sRemoteFileName = sRemoteFolder + sFileName;
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UploadBinary", true);
			return bResult;
		}

		try {
			daSync oDaSync = new daSync();
			SyncAgent oAgent = SyncAgent.GetInstance();
			File oLocalPath = new File(binary.LocalPath);

			// A binary whose local file no longer exists is recorded as deleted instead of
			// uploaded.
			if (oLocalPath.exists()) {
				// SERVER_1 uploads synchronously through MobileSync; any other repository starts
				// an asynchronous S3 transfer whose outcome arrives in UploadListener.
				if(Registry.AWSRepository == enumAWSRepositories.SERVER_1) {
					MobileSync oSync = new MobileSync();
					beSyncResult oResultSync = oSync.uploadFile(sRemoteFolder, oLocalPath.getPath(), oLocalPath.getName());
					if(oResultSync.Result == beSyncResult.enumSyncResult.OK) {
						// The counter is decremented on both success and failure, so each binary
						// in the batch counts once.
						BINARIES_PROCESSING--;
						long lFileSize = oLocalPath.length();
						oDaSync.UpdateBinaryExported(binary, sRemoteFolder, sFileName, binary.Extension, lFileSize);
					} else {
						oDaSync.UpdateBinaryTransfer(binary.GUID, 0, "FAILED-" + oResultSync.ServerMessage, 0, 0);
						binary.Attempts++;
						oDaSync.UpdateBinaryAttempts(binary);
						BINARIES_PROCESSING--;
					}

					// In lock-step mode the batch holds a single binary, so the next one is
					// started by the SyncAgent timer.
					if(Registry.AWSRepository.useLockStep()) oAgent.StartTimer_SyncBinaries();
				} else {
					TransferUtility transferUtility = Registry.getTransferUtility(Registry.GetInstance().getApplicationContext());
					UploadListener uListener = new UploadListener(binary, sRemoteFolder, sFileName, binary.Extension);

					boolean bUpload = true;
					// A positive TransferID means an earlier S3 transfer exists for this binary,
					// and it is inspected before any new upload is started.
					if(binary.TransferID > 0) {
						TransferObserver uObserver = transferUtility.getTransferById(binary.TransferID);
						TransferState tState = uObserver.getState();
						// After 3 attempts with the earlier transfer FAILED or CANCELED, it is
						// cancelled and bUpload stays true, so a fresh upload starts below.
						if(binary.Attempts >= 3 && (tState == TransferState.FAILED || tState == TransferState.CANCELED)) {
							transferUtility.cancel(binary.TransferID);
						} else {
							// Terminal states are replayed through the listener so the database
							// catches up. A transfer stuck WAITING_FOR_NETWORK is cancelled with
							// the listener attached. Any other state, such as IN_PROGRESS, is left
							// to finish, and no new upload starts for it.
							if(tState == TransferState.COMPLETED || tState == TransferState.FAILED || tState == TransferState.CANCELED) {
								uObserver.setTransferListener(uListener);
								uListener.onStateChanged(uObserver.getId(), tState);
							} else if(tState == TransferState.WAITING_FOR_NETWORK) {
								uObserver.setTransferListener(uListener);
								transferUtility.cancel(binary.TransferID);
							}
							bUpload = false;
						}
					}

					if(bUpload) {
						TransferObserver uObserver = transferUtility.upload(Registry.AWSRepository.bucketName(), sRemoteFileName, oLocalPath);
						uObserver.setTransferListener(uListener);
						// Stores the transfer id and state so a later pass can find the transfer
						// through the TransferID check above.
						oDaSync.UpdateBinaryTransfer(binary.GUID, uObserver.getId(), uObserver.getState().toString(), uObserver.getBytesTransferred(), uObserver.getBytesTotal());
					}
				}
			} else {
				oDaSync.UpdateBinaryDeleted(binary);
				if(Registry.AWSRepository.useLockStep()) oAgent.StartTimer_SyncBinaries();
			}

			bResult = true;
		} catch (Exception ex) {
			try {
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "UploadBinary1", true);
			} catch (Exception exPublish) {
				ExceptionManager.Publish(exPublish, getClass().getSimpleName(), "UploadBinary", true);
			}
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Same loop as ExportBinariesToAWS, but it skips deleted rows, takes the rows with the fewest
	 * attempts first, and loads Attempts and TransferID so UploadBinary can resume or retire
	 * earlier transfers. Returns false only when an exception escapes the loop.
	 */
	public boolean UploadBinaries(final String sUsername, final int nCompanyID) {
		ConnectionManager cm = null;
		Cursor cur = null;
		boolean bResult = false;
		try {
			cm = new ConnectionManager();
			cm.GetConnection();
			SQLiteDatabase db = cm.sqliteDBInstance;

			String sQuery = "";
			// COALESCE turns a NULL TransferID into 0, which UploadBinary reads as no earlier
			// transfer; lock-step mode fetches only one row.
			if(!Registry.AWSRepository.useLockStep()) sQuery = "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, TypeID, Attempts, COALESCE(TransferID, 0) as TransferID FROM Binaries WHERE Exported = 0 AND IsDeleted = 0 ORDER BY Attempts LIMIT 100;";
			else sQuery = "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, TypeID, Attempts, COALESCE(TransferID, 0) as TransferID FROM Binaries WHERE Exported = 0 AND IsDeleted = 0 ORDER BY Attempts LIMIT 1;";

			cur = db.rawQuery(sQuery, null);
			if (cur != null && cur.getCount() > 0) {
				BINARIES_PROCESSING = cur.getCount();
				beBinary binary = new beBinary();
				boolean bUpload = true;
				while (cur.moveToNext() && bUpload) {
					binary = new beBinary();
					binary.GUID = cur.getString(cur.getColumnIndex("GUID"));
					binary.LocalPath = cur.getString(cur.getColumnIndex("LocalPath"));
					binary.TypeID = beBinary.enumBinaryType.fromInteger(cur.getInt(cur.getColumnIndex("TypeID")));
					binary.Attempts = cur.getInt(cur.getColumnIndex("Attempts"));
					binary.TransferID = cur.getInt(cur.getColumnIndex("TransferID"));
					try {
						binary.Extension = binary.LocalPath.substring(binary.LocalPath.lastIndexOf(".") + 1, binary.LocalPath.length());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					bUpload = UploadBinary(binary);
				}

				if(!bUpload) BINARIES_PROCESSING = 0;
			}
			bResult = true;
		} catch (Exception ex) {
			BINARIES_PROCESSING = 0;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "UploadBinaries", true);
		} finally {
			if (cur != null) cur.close();
			if (cm != null) cm.CloseConnection();
		}

		return bResult;
	}

	/**
	 * Returns the number of unexported, undeleted binaries, or -1 when the count could not be
	 * read.
	 */
	public int BinariesPending() {
		ConnectionManager cm = null;
		int nResult = -1;
		try {
			cm = new ConnectionManager();
			cm.GetConnection();
			SQLiteDatabase db = cm.sqliteDBInstance;
			Cursor cur = db.rawQuery("SELECT Count(1) Qtty FROM Binaries WHERE Exported = 0 AND IsDeleted = 0", null);
			if (cur != null && cur.moveToNext()){
				nResult = cur.getInt(cur.getColumnIndex("Qtty"));
			}
			cur.close();
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "BinariesPending");
		} finally {
			cm.CloseConnection();
		}
		return nResult;
	}

	/**
	 * Re-runs the same query after each batch of up to 10 rows and ends when it returns no rows or
	 * a DownloadBinary call returns false. Rows leave the result set only through the updates
	 * DownloadBinary makes, including the Attempts < 3 limit for rows that keep failing.
	 */
	public boolean DownloadBinaries() {
		ConnectionManager cm = null;
		Cursor cur = null;
		boolean bResult = false, bDownload = true;
		try {
			cm = new ConnectionManager();
			SQLiteDatabase db = null;
			beBinary binary;

			cm.GetConnection();
			db = cm.sqliteDBInstance;
			String sQuery = "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, COALESCE(FileName, '') as FileName, TypeID, Attempts FROM Binaries WHERE ToDownload = 1 AND IsDeleted = 0 AND Attempts < 3 ORDER BY Attempts LIMIT 10;";

			cur = db.rawQuery(sQuery, null);
			while (cur != null && cur.getCount() > 0 && bDownload) {
				while (cur.moveToNext() && bDownload) {
					binary = new beBinary();
					binary.GUID = cur.getString(cur.getColumnIndex("GUID"));
					binary.LocalPath = cur.getString(cur.getColumnIndex("LocalPath"));
					binary.FileName = cur.getString(cur.getColumnIndex("FileName"));
					binary.TypeID = beBinary.enumBinaryType.fromInteger(cur.getInt(cur.getColumnIndex("TypeID")));
					binary.Attempts = cur.getInt(cur.getColumnIndex("Attempts"));
					bDownload = DownloadBinary(binary);
				}
				if(bDownload) {
					cur.close();
					cur = db.rawQuery(sQuery, null);
				}
				// Sent after each batch so listeners for this action can react to newly downloaded
				// binaries.
				Registry.GetInstance().sendBroadcast(new Intent("tso.download.binaries"));
			}
			bResult = true;
		} catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "DownloadBinaries", true);
		} finally {
			if (cur != null) cur.close();
			if (cm != null) cm.CloseConnection();
		}
		return bResult;
	}

	/**
	 * The remote path is the resource string with [ENTITY] set to BINARY and [ENTITYID] set to the
	 * GUID. Returns true after either outcome has been recorded, with a failed download adding one
	 * attempt; false only on an exception, which stops DownloadBinaries.
	 */
	private boolean DownloadBinary(beBinary binary) {
		boolean bResult = false;
		String sRemote = "";
		try {
			sRemote = Registry.GetInstance().getString(R.string.resource_remote_path).replace("[ENTITY]", "BINARY").replace("[ENTITYID]", binary.GUID);

			try {
				daSync oDaSync = new daSync();
				MobileSync oSync = new MobileSync();
				beSyncResult oResult = oSync.downloadFile(sRemote, binary);
				if (oResult.Result == beSyncResult.enumSyncResult.OK) {
					oDaSync.UpdateBinaryDownloaded(binary);
					Utilities.WriteLog("DownloadBinary", "Image - " + binary.FileName + " - Downloaded", Utilities.enumLogType.CONNECTION_DATA, "SyncBinariesLog");
				} else {
					binary.Attempts++;
					oDaSync.UpdateBinaryAttempts(binary);
					Utilities.WriteLog("DownloadBinary", "Image - " + binary.FileName + " - " + binary.Attempts + " Attempts to downloaded" , Utilities.enumLogType.CONNECTION_DATA, "SyncBinariesLog");
				}
				bResult = true;
			} catch (Exception ex) {
				bResult = false;
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "DownloadBinary_1", true);
			}
		} catch (Exception ex) {
			bResult = false;
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "DownloadBinary", true);
		}
		return bResult;
	}

	/**
	 * Holds the binary and its target names, so a transfer callback can record the outcome without
	 * looking anything up.
	 */
	private class UploadListener implements TransferListener {

		private beBinary resource = null;
		private String remoteFolder;
		private String fileName;
		private String extension;

		public UploadListener(beBinary resource, String remoteFolder, String fileName, String extension) {
			this.resource = resource;
			this.remoteFolder = remoteFolder;
			this.fileName = fileName;
			this.extension = extension;
		}

		/**
		 * Only logs the error; the attempt count is updated in onStateChanged when the transfer
		 * reports FAILED.
		 */
		@Override
		public void onError(int id, Exception ex) {
			Log.e("UploadListener", "Error during upload: " + id, ex);
		}

		/**
		 * Progress is not recorded; the byte counts are stored only when the upload starts.
		 */
		@Override
		public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
		}

		@Override
		public void onStateChanged(int id, TransferState state) {
			try {
				// COMPLETED records the export with the current file size, or 0 if the local file
				// is already gone.
				if(state == TransferState.COMPLETED) {
					brSync.this.BINARIES_PROCESSING -= 1;
					File oLocalPath = new File(resource.LocalPath);
					long lFileSize = 0;
					if(oLocalPath.exists()) lFileSize = oLocalPath.length();

					daSync oDaSync = new daSync();
					oDaSync.UpdateBinaryExported(resource, remoteFolder, fileName, extension, lFileSize);
				}
				else if(state == TransferState.FAILED || state == TransferState.CANCELED) {
					brSync.this.BINARIES_PROCESSING -= 1;
					daSync oDaSync = new daSync();
					resource.Attempts++;
					oDaSync.UpdateBinaryAttempts(resource);
				}
			} catch (Exception ex) {
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "UploadListener.onStateChanged", false);
			}
		}
	}
}
