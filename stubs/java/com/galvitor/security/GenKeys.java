// Stand-in for the install tooling's key generation: makes a secure cluster's key and ticket files with the security stand-in.
package com.galvitor.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.TicketAndKey;

/**
 * Usage: GenKeys CONF_DIR CLUSTER. Writes, for the user running it (the cluster owner), into
 * CONF_DIR: cldb.key (a new cldb key), maprserverticket (the owner's ticket under the cldb key,
 * which the CLDB and the file servers load) and mapruserticket (the owner's ticket under the
 * server key, which clients present). Files that exist are left alone.
 */
public class GenKeys {
  public static void main(String[] args) throws IOException {
    Path conf = Paths.get(args[0]);
    String cluster = args[1];
    Path keyFile = conf.resolve("cldb.key");
    if (Files.exists(keyFile)) {
      check(Security.SetKeyFile(ServerKeyType.CldbKey, keyFile.toString()), "read " + keyFile);
    } else {
      Key k = Security.GenerateRandomKey();
      check(Security.SetKey(ServerKeyType.CldbKey, k), "set the cldb key");
      write(keyFile, new String(encode(k.toByteArray()), StandardCharsets.US_ASCII));
    }
    Key cldbKey = Security.GetKey(ServerKeyType.CldbKey, null);
    check(Security.SetKey(ServerKeyType.ServerKey, Security.GetServerKey(cldbKey, System.currentTimeMillis())),
        "set the server key");
    UnixUserGroupHelper users = new UnixUserGroupHelper();
    String user = users.getLoggedinUsername();
    ticket(conf.resolve("maprserverticket"), ServerKeyType.CldbKey, cluster, user, users);
    ticket(conf.resolve("mapruserticket"), ServerKeyType.ServerKey, cluster, user, users);
  }

  private static void ticket(Path file, ServerKeyType type, String cluster, String user,
      UnixUserGroupHelper users) throws IOException {
    if (Files.exists(file)) {
      return;
    }
    MutableInt err = new MutableInt();
    TicketAndKey tk = Security.GenerateTicketAndKey(type, user, users.getUserId(user),
        users.getGroups(user), Security.MAX_EXPIRY_TIME, 0L, null, err);
    check(tk == null ? err.GetValue() : 0, "make " + file);
    write(file, cluster + " " + new String(encode(tk.toByteArray()), StandardCharsets.US_ASCII) + "\n");
  }

  private static byte[] encode(byte[] data) {
    return Security.EncodeDataForWritingToKeyFile(data, null);
  }

  private static void write(Path file, String text) throws IOException {
    Files.write(file, text.getBytes(StandardCharsets.US_ASCII));
    file.toFile().setReadable(false, false);
    file.toFile().setReadable(true, true);
  }

  private static void check(int err, String what) {
    if (err != 0) {
      throw new IllegalStateException("GenKeys: could not " + what + ", error " + err);
    }
  }
}
