// Stand-in for the billing service's usage reporter: no billing endpoint, no paid activation key.
package com.galvitor.fs.billing;

import com.galvitor.fs.cldb.proto.CLDBProto;

/**
 * Reports nothing and holds no activation key: the cluster is air-gapped and unpaid. Activation
 * keys are refused (EACCES, 13) and no usage file is made (ENOTSUP, 95). An end date set for the
 * stored key is kept and given back.
 */
public class UsageReporter {
  static final int EACCES = 13;
  static final int ENOTSUP = 95;

  private volatile long activationKeyEndDate;

  public boolean isAirgapped() {
    return true;
  }

  /** End date (seconds) of the stored activation key; 0 when none is stored. */
  public long getEndDateForAirGappedSignKey() {
    return activationKeyEndDate;
  }

  public void updateActivationKeyEndDate(long endDate) {
    activationKeyEndDate = endDate;
  }

  public CLDBProto.RegisterKeyResponse registerKey(String inputKey, boolean toRegister,
      Object unused) {
    return CLDBProto.RegisterKeyResponse.newBuilder().setStatus(EACCES).build();
  }

  public CLDBProto.UsageFileResponse generateMetricUsageFile(CLDBProto.UsageFileRequest req) {
    return CLDBProto.UsageFileResponse.newBuilder().setStatus(ENOTSUP)
        .setErrMsg("Usage reporting is not available").build();
  }
}
