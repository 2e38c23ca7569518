/*
 * Integrates downloaded rows into the local database and collects acknowledgements for them.
 * ProcessData picks the XML-string or JSON path by syncInfo.SyncType. Both paths parse each row's
 * XML fragment and then store it through ProcessXmlRow, delete it through DeleteXmlRow or, for the
 * Scripts entity, run it as commands. Results pass between methods as "letter:flag" strings, where
 * the letter names the operation and the flag tells success. The JSON path also updates the
 * progress counters, per-table counts in jsonSummary and the queued acknowledgements in jsonACKS.
 * That state stays on the instance across calls, and the queue is cleared only when SendTxACKs
 * succeeds.
 */
package synchronization;

import android.content.ContentValues;

import exceptions.ExceptionManager;

import general.DateTimeFunctions;
import general.beCommand;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utilities.CommandProcessor;

/**
 * Integrate downloaded data, either in XmlString or JSON
 */
public class DataProcessor {

    /**
     * Used only by SendTxACKs to send the queued acknowledgements.
     */
    private MobileSync obMobileSync = null;
    /**
     * ProcessData needs this set. After the no-argument constructor it must be assigned first;
     * otherwise the resulting exception is published and ProcessData returns false.
     */
    public beSyncInfo syncInfo;

    /**
     * Records still to come after the current JSON row: its remaining value minus its sequence.
     */
    public int Remaining = 0;
    /**
     * Taken from the first row's remaining value when a non-empty JSON batch arrives while this is
     * still 0. It is then kept for later batches on the same instance as the progress total.
     */
    public int TotalRecords = 0;
    /**
     * Counts successful operations per table under "letter:table" keys; for example, two "I:true"
     * results for table T leave "I:T" at 2.
     */
    public JSONObject jsonSummary = null;
    /**
     * Queue of {"ID","Type"} objects filled by AddTxACK. It is created on the first add and
     * replaced by an empty array only after a successful send.
     */
    public JSONArray jsonACKS = null;
    /**
     * * Constructor
     * */
    public DataProcessor() throws InstantiationException, IllegalAccessException { obMobileSync = new MobileSync(); }
    /**
     * * Constructor
     * */
    public DataProcessor(String DeviceID, int UserID, String Data) throws InstantiationException, IllegalAccessException {
        // With this constructor the raw data is always treated as one XML string.
        syncInfo = new beSyncInfo();
        syncInfo.DeviceID = DeviceID;
        syncInfo.UserID = UserID;
        syncInfo.Obj = Data;
        syncInfo.SyncType = beSyncInfo.enumSyncType.XmlString;
        obMobileSync = new MobileSync();
    }
    /**
     * * Constructor
     * */
    public DataProcessor(beSyncInfo syncInfo) throws InstantiationException, IllegalAccessException {
        this.syncInfo = syncInfo;
        obMobileSync = new MobileSync();
    }

    /**
     * Process the data according to its sync type
     * @return boolean
     */
    public boolean ProcessData(){
        // Stays false for any sync type other than XmlString and JSON, and whenever an exception
        // occurs.
        boolean hasRows = false;
        String result = "";
        try {

            if(this.syncInfo.SyncType == beSyncInfo.enumSyncType.XmlString){
                result = IntegrateXMLString();
                // The flag after the colon decides the result: "D:true" gives true and "E:false"
                // gives false. In the JSON path this flag is the last row's result only.
                hasRows = Boolean.parseBoolean(result.split(":")[1]);
            }else if(this.syncInfo.SyncType == beSyncInfo.enumSyncType.JSON){
                result = IntegrateJSON();
                hasRows = Boolean.parseBoolean(result.split(":")[1]);
            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ProcessData");
        }
        return hasRows;
    }

    /**
     * Method to integrate data in XmlString type
     * @return String
     */
    private String IntegrateXMLString() {
        // The payload is one document with EntityName, XMLRow and IsDeleted elements.
        // ServerException and Scripts entities are neither stored nor run here, so they keep
        // "U:false".
        String hasResult = "U:false";
        try {
            // An empty payload counts as success with nothing to integrate.
            if (this.syncInfo.Obj.toString().equals("")) {
                hasResult = "U:true";
            } else {

                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = db.parse(getInputStream(this.syncInfo.Obj.toString()));
                Element root = doc.getDocumentElement();
                // A missing element makes item(0) null; TextFromNode then catches the exception
                // and returns "".
                String EntityName = TextFromNode(root.getElementsByTagName("EntityName").item(0));
                Node XmlRow = root.getElementsByTagName("XMLRow").item(0);
                boolean IsDeleted = false;
                XmlRow.getTextContent();
                if (!EntityName.equals("ServerException") && !EntityName.equals("Scripts")) {
                    // parseBoolean gives false for anything but "true" (case ignored), so a
                    // missing IsDeleted element leads to a store.
                    IsDeleted = Boolean.parseBoolean(TextFromNode(root.getElementsByTagName("IsDeleted").item(0)));
                    if (IsDeleted) {
                        hasResult = "D:" + DeleteXmlRow(EntityName, TextFromNode(XmlRow));
                    } else {
                        // UTC time of integration, written to each stored row as UpdatedOn.
                        String UpdatedOn = DateTimeFunctions.GetUTCDateTimeAsString();
                        hasResult = ProcessXmlRow(EntityName, TextFromNode(XmlRow), UpdatedOn);
                    }
                }

            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "IntegrateXMLString");
        }
        return hasResult;
    }
    /**
     * Method to integrate in JSON type
     * @return String
     */
    private String IntegrateJSON() {
        // Obj must hold a JSONArray here. Anything else throws, is published and leaves "U:false".
        String hasResult = "U:false";
        try {
            JSONArray obRows = (JSONArray) this.syncInfo.Obj;
            if (obRows.length() == 0) {
                // An empty batch counts as success.
                hasResult = "U:true";
            } else {
                // One timestamp is shared by every row of the batch.
                String UpdatedOn = DateTimeFunctions.GetUTCDateTimeAsString();
                // For example, a first row with remaining 100 sets TotalRecords to 100. Later
                // batches keep that total because it is no longer 0.
                if(obRows.length() > 0 && TotalRecords == 0){
                    JSONObject jsonObject = obRows.getJSONObject(0);
                    TotalRecords = jsonObject.getInt("remaining");
                    jsonSummary = new JSONObject();
                }
                for (int i = 0; i < obRows.length(); i++) {
                    JSONObject jsonObject = obRows.getJSONObject(i);
                    int id = jsonObject.getInt("id");
                    String tableName = jsonObject.getString("entityname");
                    int remaining = jsonObject.getInt("remaining");
                    int sequence = jsonObject.getInt("sequence");
                    boolean isDeleted = jsonObject.getBoolean("isdeleted");
                    String xmlRow = jsonObject.getString("xmlrow");
                    // With TotalRecords 100 and a row with remaining 100 and sequence 1, Remaining
                    // becomes 99 and progress is reported as 1 of 100.
                    Remaining = remaining-sequence;
                    SyncAgent.GetInstance().SyncProgress(TotalRecords-Remaining,TotalRecords);
                    // This branch leaves hasResult at the previous row's value.
                    if (tableName.equals("ServerException")) {
                        // Server exceptions are not integrated
                    } else if (tableName.equals("Scripts")) {
                        // Scripts rows are marked "S:true" whatever the commands do, because
                        // ProcessScripts catches its own failures, so these rows are acknowledged.
                        ProcessScripts(xmlRow);
                        hasResult = "S:true";
                    } else {
                        if (isDeleted) {
                            hasResult = "D:" + DeleteXmlRow(tableName, xmlRow);
                            if(hasResult.contains("true")){
                                if(!jsonSummary.has("U:"+tableName)){
                                    jsonSummary.put("U:"+tableName,0);
                                }
                                if(!jsonSummary.has("I:"+tableName)){
                                    jsonSummary.put("I:"+tableName,0);
                                }
                            }
                        } else {
                            hasResult = ProcessXmlRow(tableName, xmlRow, UpdatedOn);
                            if(hasResult.contains("true")){
                                // The letter before the colon becomes the start of the summary
                                // key. The count starts from 0 when the key is absent.
                                String method = hasResult.split(":")[0];
                                jsonSummary.put(method+":"+tableName,(!jsonSummary.has(method+":"+tableName) ? 0 : jsonSummary.getInt(method+":"+tableName))+1);
                            }
                        }
                    }
                    // A row that failed to be stored or deleted is asked for again; one kept for local changes (U:false) is done
                    boolean failed = !tableName.equals("ServerException") && (hasResult.startsWith("E:") || hasResult.equals("D:false"));
                    AddTxACK(id, failed ? beSyncInfo.enumACK.NAK_RETRY : beSyncInfo.enumACK.ACK);
                }
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "IntegrateJSON");
        }
        return hasResult;

    }
    /**
     * Process a XmlRow downloaded, and persist data in database
     * @param TableName String
     * @param XmlRow String
     * @param UpdatedOn String
     * @return String
     */
    private String ProcessXmlRow(String TableName, String XmlRow, String UpdatedOn){
        // Each element named after the table is one row. A fragment without such elements leaves
        // "U:false".
        String hasResult = "U:false";
        try {
            //Wrap the rows in a single root element
            XmlRow = "<Elements>" + XmlRow + "</Elements>";
            DocumentBuilder dbProcessXMLRow = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            daSync ObDaSync = new daSync();
            // The added wrapper lets several sibling row elements parse, since an XML document may
            // have only one root.
            Document doc = dbProcessXMLRow.parse(getInputStream(XmlRow));
            Element root = doc.getDocumentElement();
            NodeList nlProcessXmlRow = root.getElementsByTagName(TableName);
            for (int row = 0; row < nlProcessXmlRow.getLength(); row++) {

                Node rootDetail = nlProcessXmlRow.item(row);
                ContentValues Values = new ContentValues();
                NamedNodeMap AttributeList = rootDetail.getAttributes();
                // Each attribute identifies the row and adds a term, joined with " and ". An
                // attribute named Updated compares with <=; all others compare with =. Double
                // quotes inside values become spaces, because each value is itself wrapped in
                // double quotes. For example, ID="5" Code="A" gives [ID]="5" and [Code]="A".
                String WhereStatement = "";
                for (int i = 0; i < AttributeList.getLength(); i++) {
                    Node a = AttributeList.item(i);
                    Values.put(a.getNodeName(), a.getTextContent());



                    if (WhereStatement.equals("")) {
                        if(a.getNodeName().equals("Updated")){
                            WhereStatement += "[" + a.getNodeName() + "]<=\"" + a.getTextContent().replaceAll("\"", " ") + "\"";
                        }else{
                            WhereStatement += "[" + a.getNodeName() + "]=\"" + a.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                    } else {
                        if(a.getNodeName().equals("Updated")){
                            WhereStatement += " and [" + a.getNodeName() + "]<=\"" + a.getTextContent().replaceAll("\"", " ") + "\"";
                        }else{
                            WhereStatement += " and [" + a.getNodeName() + "]=\"" + a.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                    }
                }
                // Child elements only supply column values; they take no part in the WHERE text.
                NodeList nodes = rootDetail.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node a = nodes.item(i);
                    Values.put(a.getNodeName(), a.getTextContent());
                }

                // Set after the parsed values, so these two replace any same-named columns from
                // the row.
                Values.put("Uploaded","1");
                Values.put("UpdatedOn",UpdatedOn);
                // Each row overwrites hasResult, so only the last row's result is returned.
                hasResult = ObDaSync.ExecuteStatements(TableName, Values, WhereStatement);

            }

        } catch (Exception e) {
            // A parse or store failure returns "E:false", which the JSON path acknowledges with
            // NAK_RETRY.
            hasResult = "E:false";
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ProcessXmlRow");
        }
        return hasResult;
    }

    /**
     * Runs each Scripts element as a command. The child elements CommandTypeID, Command and
     * CommandGUID fill a beCommand, and other children are ignored. Source is set to 1 before
     * CommandProcessor handles the command.
     */
    private boolean ProcessScripts(String XmlRow) {
        boolean bProcessed = false;
        try {

            //Wrap the rows in a single root element
            XmlRow = "<Elements>" + XmlRow + "</Elements>";
            String TableName = "Scripts";


            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(getInputStream(XmlRow));
            Element root = doc.getDocumentElement();

            NodeList nlProcessScripts = root.getElementsByTagName(TableName);
            CommandProcessor ObCommandProcessor = new CommandProcessor();
            for (int row = 0; row < nlProcessScripts.getLength(); row++) {
                // Each command has its own try, so a bad one, such as a non-numeric CommandTypeID,
                // is published and the remaining commands still run.
                try {
                    beCommand command = new beCommand();

                    Node rootDetail = nlProcessScripts.item(row);
                    NodeList nodes = rootDetail.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node a = nodes.item(i);
                        if(a.getNodeName().equals("CommandTypeID")){
                            command.CommandTypeID = Integer.valueOf(a.getTextContent());
                        }else if(a.getNodeName().equals("Command")){
                            command.Command = a.getTextContent();
                        }else if(a.getNodeName().equals("CommandGUID")){
                            command.CommandGUID = a.getTextContent();
                        }
                    }
                    command.Source = 1;
                    ObCommandProcessor.ProcessCommand(command);

                } catch (Exception e) {
                    ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ProcessScripts_ByCommand");
                }

            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ProcessScripts");
        }
        return bProcessed;

    }
    /**
     * Deletes each element named after the table, matching on its attributes with the same term
     * rules as ProcessXmlRow. Child elements take no part in the statement.
     */
    private boolean DeleteXmlRow(String TableName, String XmlRow) {

        boolean bDeleted = false;
        try {

            //Wrap the rows in a single root element
            XmlRow = "<Elements>" + XmlRow + "</Elements>";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            daSync ObDaSync = new daSync();
            Document doc = docBuilder.parse(getInputStream(XmlRow));
            Element root = doc.getDocumentElement();

            NodeList nlProcessXmlRow = root.getElementsByTagName(TableName);
            for (int row = 0; row < nlProcessXmlRow.getLength(); row++) {

                Node rootDetail = nlProcessXmlRow.item(row);
                ContentValues Values = new ContentValues();
                ContentValues WhereClause = new ContentValues();
                String SqlStatement = "DELETE FROM " + TableName;
                NamedNodeMap AttributeList = rootDetail.getAttributes();
                String WhereStatement = "";
                for (int i = 0; i < AttributeList.getLength(); i++) {
                    Node a = AttributeList.item(i);
                    Values.put(a.getNodeName(), a.getTextContent());
                    WhereClause.put(a.getNodeName(), a.getTextContent());



                    if (WhereStatement.equals("")) {
                        if(a.getNodeName().equals("Updated")){
                            WhereStatement += "[" + a.getNodeName() + "]<=\"" + a.getTextContent().replaceAll("\"", " ") + "\"";
                        }else{
                            WhereStatement += "[" + a.getNodeName() + "]=\"" + a.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                    } else {
                        if(a.getNodeName().equals("Updated")){
                            WhereStatement += " and [" + a.getNodeName() + "]<=\"" + a.getTextContent().replaceAll("\"", " ") + "\"";
                        }else{
                            WhereStatement += " and [" + a.getNodeName() + "]=\"" + a.getTextContent().replaceAll("\"", " ") + "\"";
                        }
                    }
                 }
                NodeList nodes = rootDetail.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node a = nodes.item(i);
                    Values.put(a.getNodeName(), a.getTextContent());
                    WhereClause.put(a.getNodeName(), a.getTextContent());
                }

                // The WHERE clause is added only when the row had at least one attribute.
                if (!WhereStatement.equals("")) {
                    SqlStatement += " WHERE " + WhereStatement;
                }
                // Only the last row's outcome is returned. With no matching element the result
                // stays false, which the JSON path turns into "D:false" and a NAK_RETRY.
                bDeleted = ObDaSync.ExecuteQuery(SqlStatement);


            }

        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "DeleteXmlRow");
        }
        return bDeleted;

    }

    /**
     * Saves one acknowledgement through daSync. Any exception is published and gives false.
     */
    public boolean SaveACK(int ID, String Type) {
        boolean bReturn = false;
        try {
            daSync ObDaSync = new daSync();
            bReturn = ObDaSync.SaveACK(ID, Type);


        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SaveACK");
        }
        return bReturn;
    }


    /**
     * Returns true when nothing is queued, or when the send result is OK, which also empties the
     * queue. Any other result keeps the queue for a later call and returns false. An exception
     * returns whether the send had already succeeded.
     */
    public boolean SendTxACKs(){
        boolean bReturn = true;
        boolean bSent = false;
        try {
            if(jsonACKS != null){
                if(jsonACKS.length() > 0){
                    if(obMobileSync.SendTxACKs(jsonACKS).Result == beSyncResult.enumSyncResult.OK){
                        bSent = true;
                        jsonACKS = new JSONArray();
                    }else{
                        bReturn = false;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "SendTxACK");
            bReturn = bSent;
        }
        return bReturn;
    }

    /**
     * Appends one acknowledgement and creates the queue on first use. Entries build up across
     * batches until SendTxACKs succeeds.
     */
    public boolean AddTxACK(int ID, beSyncInfo.enumACK Type){
        boolean bReturn = false;
        try {
            if(jsonACKS == null){
                jsonACKS = new JSONArray();
            }
            JSONObject obTxACK = new JSONObject();
            obTxACK.put("ID",ID);
            // The enum's value is sent, not its name.
            obTxACK.put("Type",Type.getValue());
            jsonACKS.put(obTxACK);
            bReturn = true;
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "AddTxACK");
        }
        return bReturn;
    }


    /**
     * The bytes use the platform default charset. If they can't be produced, null is returned, and
     * the parse call that follows throws into the caller's handler.
     */
    private InputStream getInputStream(String XmlRow) {
        ByteArrayInputStream obByteArrayInputStream = null;
        try
        {
            obByteArrayInputStream = new ByteArrayInputStream(XmlRow.getBytes());
        }
        catch (Exception e){

        }
        catch (OutOfMemoryError e){

        }
        return obByteArrayInputStream;
    }

    /**
     * Joins the node values of the node's direct children. A null node throws inside, the
     * exception is published, and "" is returned.
     */
    private String TextFromNode(Node obNode)
    {
        StringBuilder builder = new StringBuilder();
        NodeList childNodes;
        try
        {
            childNodes = obNode.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                builder.append(childNodes.item(i).getNodeValue());
            }
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "TextFromNode");
        }
        return builder.toString();
    }

}
