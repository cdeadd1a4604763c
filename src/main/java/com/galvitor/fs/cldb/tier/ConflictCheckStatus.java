/*
 * Holds the result of a conflict check as a status code with a short and a verbose message,
 * starting at status 0 with empty strings; setErrorStatus is package-private, so only code in this
 * package can record an error.
 */
package com.galvitor.fs.cldb.tier;

public class ConflictCheckStatus {
  private int status;
  private String msg;
  private String verboseMsg;

  public ConflictCheckStatus() {
    status = 0;
    msg = "";
    verboseMsg = "";
  }

  void setErrorStatus(int error, String msg, String verboseMsg) {
    this.status = error;
    this.msg = msg;
    this.verboseMsg = verboseMsg;
  }

  public int getStatus() {
    return status;
  }

  public String getErrorMsg() {
    return this.msg;
  }

  public String getVerboseErrorMsg() {
    return this.verboseMsg;
  }

  public void clear() {
    this.status = 0;
    this.msg = "";
  }
}
