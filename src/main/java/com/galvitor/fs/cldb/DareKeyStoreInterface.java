/*
 * Contract for storing and fetching the encrypted DARE master key.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

public interface DareKeyStoreInterface {

  void storeDareMasterKey(CLDBProto.EncryptedKey key);

  CLDBProto.EncryptedKey fetchDareMasterKey();

}
