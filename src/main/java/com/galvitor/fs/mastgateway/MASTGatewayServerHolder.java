package com.galvitor.fs.mastgateway;

public class MASTGatewayServerHolder {

  /**
   * Static instance of the MASTGateway server.
   */
  private static MASTGatewayServer s_instance;

  /**
   * No instantiation of this class.
   */
  private MASTGatewayServerHolder() {
  }

  /**
   * Returns the single MASTGatewayServer, creating it on first use.
   * 
   * @return The MASTGatewayServer instance.
   * @throws Exception
   */
  public synchronized static MASTGatewayServer getInstance() throws Exception {
    // Synchronized, so concurrent first calls create only one server; if the constructor throws,
    // the next call tries again.
    if (s_instance == null) {
      s_instance = new MASTGatewayServer();
      return s_instance;
    } else {
      return s_instance;
    }
  }

}
