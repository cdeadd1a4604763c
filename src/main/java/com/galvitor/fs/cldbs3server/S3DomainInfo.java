/*
 * Wraps one domain's property message. S3DomainManager keeps one of these per domain name in its
 * in-memory cache, and the held message can be read or replaced whole.
 */
package com.galvitor.fs.cldbs3server;

import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3DomainInfo {
  private static final Logger LOG = LogManager.getLogger(S3DomainInfo.class);
  private S3DomainProperties s3DomainProps;

  S3DomainInfo(S3DomainProperties s3DomainProps) {
    this.s3DomainProps = s3DomainProps;
  }

  public S3DomainProperties getDomainProps() {
    return s3DomainProps;
  }

  public void updateDomainProps(S3DomainProperties s3DomainProps) {
    this.s3DomainProps = s3DomainProps;
  }

}
