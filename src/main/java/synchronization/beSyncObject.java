/*
 * Public fields with no behaviour; only AfterDownload_ClassName has a default, which is empty.
 */
package synchronization;

public class beSyncObject {

	public int ID;
	public String TableName;
	public String MappedColumns;
	public int ExecOrder;
	public String AfterDownload_ClassName = "";
	public String FilterToApply;

}
