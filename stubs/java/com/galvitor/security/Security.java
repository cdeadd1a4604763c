// Stand-in for the native security library: keys, tickets and key files, with AES-GCM from javax.crypto.
package com.galvitor.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.Key;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.fs.proto.Security.TicketDescriptor;
import com.galvitor.login.common.TicketOptionalParams;

/**
 * Keys of the four server key types, tickets per cluster, and the blacklist, held in this
 * process. Keys are 32 random bytes (AES-256). Data is encrypted with AES-GCM: a 12-byte random
 * nonce, then the ciphertext with its 16-byte tag. A ticket's encryptedTicket is one byte giving
 * the length of a serialized TicketDescriptor (naming the key type it is encrypted with), that
 * descriptor, then the encrypted Ticket. Times are in seconds. Error codes are errno values:
 * ENOENT (2) no such key or ticket, EINVAL (22) bad or tampered data, EPERM (1) blacklisted,
 * EKEYEXPIRED (127) expired or past its renewal limit.
 */
public class Security {
  /** Expiry (seconds since the epoch) of tickets that never expire. */
  public static final long MAX_EXPIRY_TIME = 253402300799L;

  static final int ENOENT = 2;
  static final int EPERM = 1;
  static final int EINVAL = 22;
  static final int EKEYEXPIRED = 127;

  private static final int KEY_LEN = 32;
  private static final int NONCE_LEN = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private static final Map<ServerKeyType, Key> keys = new ConcurrentHashMap<>();
  private static final Map<String, TicketAndKey> tickets = new ConcurrentHashMap<>();
  /** uid -> blacklist time in milliseconds (as the CLDB keeps it): tickets of the uid created up to then are refused. */
  private static final Map<Integer, Long> blacklist = new ConcurrentHashMap<>();

  private static void set(MutableInt err, int v) {
    if (err != null) {
      err.SetValue(v);
    }
  }

  private static String ticketSlot(ServerKeyType type, String cluster) {
    return type.name() + "/" + cluster;
  }

  public static boolean isHSMFeatureEnabled() {
    return false;
  }

  public static Key GenerateRandomKey() {
    byte[] k = new byte[KEY_LEN];
    RANDOM.nextBytes(k);
    return Key.newBuilder().setKey(ByteString.copyFrom(k)).build();
  }

  public static int SetKey(ServerKeyType type, Key key) {
    if (type == null || key == null || key.getKey().size() != KEY_LEN) {
      return EINVAL;
    }
    keys.put(type, key);
    return 0;
  }

  public static Key GetKey(ServerKeyType type, MutableInt err) {
    Key k = (type == null) ? null : keys.get(type);
    set(err, k == null ? ENOENT : 0);
    return k;
  }

  /** Reads a key file (written with EncodeDataForWritingToKeyFile) and sets the key from it. */
  public static int SetKeyFile(ServerKeyType type, String path) {
    byte[] data;
    try {
      data = Files.readAllBytes(Paths.get(path));
    } catch (IOException e) {
      return ENOENT;
    }
    MutableInt err = new MutableInt();
    byte[] raw = DecodeDataFromKeyFile(data, err);
    if (raw == null) {
      return err.GetValue();
    }
    try {
      return SetKey(type, Key.parseFrom(raw));
    } catch (InvalidProtocolBufferException e) {
      return EINVAL;
    }
  }

  private static Key derive(Key cldbKey, String purpose) {
    if (cldbKey == null || cldbKey.getKey().isEmpty()) {
      return null;
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(cldbKey.getKey().toByteArray(), "HmacSHA256"));
      byte[] k = mac.doFinal(purpose.getBytes(StandardCharsets.UTF_8));
      return Key.newBuilder().setKey(ByteString.copyFrom(k)).build();
    } catch (GeneralSecurityException e) {
      return null;
    }
  }

  /**
   * The server key of the cluster, derived from the cldb key alone, so that every CLDB of the
   * cluster and every restart gets the same key and tickets stay good; nowMs is when it is asked.
   */
  public static Key GetServerKey(Key cldbKey, long nowMs) {
    return derive(cldbKey, "server-key");
  }

  /** The cluster key, derived like the server key. */
  public static Key GetClusterKey(Key cldbKey, long nowMs) {
    return derive(cldbKey, "cluster-key");
  }

  public static byte[] Encrypt(Key key, byte[] data, MutableInt err) {
    if (key == null || data == null) {
      set(err, EINVAL);
      return null;
    }
    try {
      byte[] nonce = new byte[NONCE_LEN];
      RANDOM.nextBytes(nonce);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey().toByteArray(), "AES"),
          new GCMParameterSpec(TAG_BITS, nonce));
      byte[] ct = c.doFinal(data);
      byte[] out = new byte[NONCE_LEN + ct.length];
      System.arraycopy(nonce, 0, out, 0, NONCE_LEN);
      System.arraycopy(ct, 0, out, NONCE_LEN, ct.length);
      set(err, 0);
      return out;
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      set(err, EINVAL);
      return null;
    }
  }

  /** Decrypts what Encrypt gave; data changed in any byte or a wrong key gives null, EINVAL. */
  public static byte[] Decrypt(Key key, byte[] data, MutableInt err) {
    if (key == null || data == null || data.length < NONCE_LEN + TAG_BITS / 8) {
      set(err, EINVAL);
      return null;
    }
    try {
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey().toByteArray(), "AES"),
          new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LEN));
      byte[] plain = c.doFinal(data, NONCE_LEN, data.length - NONCE_LEN);
      set(err, 0);
      return plain;
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      set(err, EINVAL);
      return null;
    }
  }

  public static byte[] EncodeDataForWritingToKeyFile(byte[] data, MutableInt err) {
    if (data == null) {
      set(err, EINVAL);
      return null;
    }
    set(err, 0);
    return Base64.getEncoder().encode(data);
  }

  public static byte[] DecodeDataFromKeyFile(byte[] data, MutableInt err) {
    if (data == null) {
      set(err, EINVAL);
      return null;
    }
    try {
      byte[] out = Base64.getMimeDecoder().decode(new String(data, StandardCharsets.US_ASCII).trim());
      set(err, 0);
      return out;
    } catch (IllegalArgumentException e) {
      set(err, EINVAL);
      return null;
    }
  }

  public static TicketAndKey GenerateTicketAndKey(ServerKeyType keyType, String userName, int uid,
      int[] gids, long expiryTime, long maxRenewalDurationSec, TicketOptionalParams params,
      MutableInt err) {
    CredentialsMsg.Builder creds = CredentialsMsg.newBuilder().setUserName(userName).setUid(uid);
    if (gids != null) {
      for (int g : gids) {
        creds.addGids(g);
      }
    }
    Ticket.Builder t = Ticket.newBuilder()
        .setUserCreds(creds.build())
        .setUserKey(GenerateRandomKey())
        .setExpiryTime(expiryTime)
        .setCreationTimeSec(System.currentTimeMillis() / 1000)
        .setMaxRenewalDurationSec(maxRenewalDurationSec);
    if (params != null) {
      if (params.getImpUids() != null) {
        t.addAllImpersonatedUids(params.getImpUids());
      }
      if (params.getImpGids() != null) {
        t.addAllImpersonatedGids(params.getImpGids());
      }
      if (params.getIps() != null) {
        t.addAllIps(params.getIps());
      }
      t.setCanUserImpersonate(params.getCanUserImpersonate())
          .setCanUserGenerateTicket(params.getCanUserGenerateTicket())
          .setIsRemoteTempTicket(params.getIsTempTicket())
          .setIsTenant(params.getIsTenant())
          .setIsExternal(params.getIsExternal())
          .setClusterOpsMask(params.getClusterOpsMask());
    }
    return seal(keyType, t.build(), err);
  }

  private static TicketAndKey seal(ServerKeyType keyType, Ticket ticket, MutableInt err) {
    Key key = GetKey(keyType, err);
    if (key == null) {
      return null;
    }
    byte[] enc = Encrypt(key, ticket.toByteArray(), err);
    if (enc == null) {
      return null;
    }
    byte[] desc = TicketDescriptor.newBuilder().setKeyType(keyType).build().toByteArray();
    ByteString encryptedTicket = ByteString.copyFrom(new byte[] {(byte) desc.length})
        .concat(ByteString.copyFrom(desc)).concat(ByteString.copyFrom(enc));
    set(err, 0);
    return TicketAndKey.newBuilder()
        .setEncryptedTicket(encryptedTicket)
        .setUserKey(ticket.getUserKey())
        .setUserCreds(ticket.getUserCreds())
        .setExpiryTime(ticket.getExpiryTime())
        .setCreationTimeSec(ticket.getCreationTimeSec())
        .setMaxRenewalDurationSec(ticket.getMaxRenewalDurationSec())
        .build();
  }

  /**
   * Opens an encrypted ticket with the key its descriptor names and checks it has not expired
   * and its user is not blacklisted since it was made.
   */
  public static Ticket DecryptTicket(byte[] encryptedTicket, MutableInt err) {
    if (encryptedTicket == null || encryptedTicket.length < 2) {
      set(err, EINVAL);
      return null;
    }
    int descLen = encryptedTicket[0] & 0xff;
    if (encryptedTicket.length < 1 + descLen) {
      set(err, EINVAL);
      return null;
    }
    Ticket ticket;
    try {
      TicketDescriptor desc = TicketDescriptor.parseFrom(ByteString.copyFrom(encryptedTicket, 1, descLen));
      Key key = GetKey(desc.getKeyType(), err);
      if (key == null) {
        return null;
      }
      byte[] body = new byte[encryptedTicket.length - 1 - descLen];
      System.arraycopy(encryptedTicket, 1 + descLen, body, 0, body.length);
      byte[] plain = Decrypt(key, body, err);
      if (plain == null) {
        return null;
      }
      ticket = Ticket.parseFrom(plain);
    } catch (InvalidProtocolBufferException e) {
      set(err, EINVAL);
      return null;
    }
    if (ticket.getExpiryTime() < System.currentTimeMillis() / 1000) {
      set(err, EKEYEXPIRED);
      return null;
    }
    Long bl = blacklist.get(ticket.getUserCreds().getUid());
    if (bl != null && ticket.getCreationTimeSec() * 1000 <= bl) {
      set(err, EPERM);
      return null;
    }
    set(err, 0);
    return ticket;
  }

  /** DecryptTicket, and the key beside the ticket must be the one sealed inside it. */
  public static Ticket ValidateTicketAndKey(TicketAndKey tk, MutableInt err) {
    if (tk == null) {
      set(err, EINVAL);
      return null;
    }
    Ticket t = DecryptTicket(tk.getEncryptedTicket().toByteArray(), err);
    if (t == null) {
      return null;
    }
    if (!t.getUserKey().getKey().equals(tk.getUserKey().getKey())) {
      set(err, EINVAL);
      return null;
    }
    return t;
  }

  /**
   * A new ticket for the same user and rights with a new key, expiring at expiryTime but never
   * past the old ticket's renewal limit (creation + max renewal duration). The old ticket must be
   * valid; one with no renewal duration, or past its limit, is refused with EKEYEXPIRED.
   */
  public static TicketAndKey RenewTicketAndKey(ServerKeyType keyType, TicketAndKey old,
      long expiryTime, MutableInt err) {
    Ticket t = ValidateTicketAndKey(old, err);
    if (t == null) {
      return null;
    }
    long limit = t.getCreationTimeSec() + t.getMaxRenewalDurationSec();
    long now = System.currentTimeMillis() / 1000;
    if (t.getMaxRenewalDurationSec() == 0 || now >= limit) {
      set(err, EKEYEXPIRED);
      return null;
    }
    Ticket renewed = t.toBuilder()
        .setUserKey(GenerateRandomKey())
        .setExpiryTime(Math.min(expiryTime, limit))
        .build();
    return seal(keyType, renewed, err);
  }

  public static int SetTicketAndKey(ServerKeyType type, String cluster, TicketAndKey tk) {
    if (type == null || cluster == null || tk == null) {
      return EINVAL;
    }
    tickets.put(ticketSlot(type, cluster), tk);
    return 0;
  }

  /**
   * Reads a ticket file: one line per cluster, "clustername base64(TicketAndKey)". Each ticket is
   * kept under the key type its descriptor names.
   */
  public static int SetTicketAndKeyFile(String path) {
    List<String> lines;
    try {
      lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return ENOENT;
    }
    for (String line : lines) {
      String[] f = line.trim().split("\\s+");
      if (f.length != 2) {
        continue;
      }
      try {
        TicketAndKey tk = TicketAndKey.parseFrom(Base64.getDecoder().decode(f[1]));
        byte[] enc = tk.getEncryptedTicket().toByteArray();
        int descLen = enc.length > 0 ? enc[0] & 0xff : 0;
        TicketDescriptor desc = TicketDescriptor.parseFrom(ByteString.copyFrom(enc, 1, descLen));
        tickets.put(ticketSlot(desc.getKeyType(), f[0]), tk);
      } catch (IllegalArgumentException | IndexOutOfBoundsException
          | InvalidProtocolBufferException e) {
        return EINVAL;
      }
    }
    return 0;
  }

  public static TicketAndKey GetTicketAndKeyForCluster(ServerKeyType type, String cluster,
      MutableInt err) {
    TicketAndKey tk = (type == null || cluster == null) ? null : tickets.get(ticketSlot(type, cluster));
    set(err, tk == null ? ENOENT : 0);
    return tk;
  }

  /**
   * Refuses from now on the tickets of each uid made up to its blacklist time (milliseconds). The
   * connections of those users are closed by the RPC layer when it next checks their tickets;
   * doClose asks for that.
   */
  public static void BlacklistAndCloseConnections(int[] uids, long[] blacklistTimes, boolean doClose) {
    if (uids == null || blacklistTimes == null) {
      return;
    }
    for (int i = 0; i < uids.length && i < blacklistTimes.length; i++) {
      blacklist.merge(uids[i], blacklistTimes[i], Math::max);
    }
  }

  public static void RemoveFromBlacklist(int[] uids) {
    if (uids == null) {
      return;
    }
    for (int uid : uids) {
      blacklist.remove(uid);
    }
  }
}
