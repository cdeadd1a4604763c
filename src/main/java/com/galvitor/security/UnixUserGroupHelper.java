package com.galvitor.security;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Users and groups of this machine, read from /etc/passwd and /etc/group; entries those files
 * lack are asked of the name service through getent (LDAP, NIS and the like). A name or id
 * that nobody knows throws SecurityException.
 */
public class UnixUserGroupHelper {
  static final String PASSWD = "/etc/passwd";
  static final String GROUP = "/etc/group";

  public UnixUserGroupHelper() {
  }

  /** The fields of the first line of a passwd/group file, or of getent, whose field idx is key. */
  private static String[] lookup(String file, String db, int idx, String key) {
    try (BufferedReader r = new BufferedReader(new FileReader(file))) {
      String line;
      while ((line = r.readLine()) != null) {
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        String[] f = line.split(":", -1);
        if (f.length > idx && f[idx].equals(key)) {
          return f;
        }
      }
    } catch (IOException e) {
      // fall through to the name service
    }
    List<String> lines = getent(db, key);
    for (String line : lines) {
      String[] f = line.split(":", -1);
      if (f.length > idx && f[idx].equals(key)) {
        return f;
      }
    }
    return null;
  }

  private static List<String> getent(String... args) {
    List<String> out = new ArrayList<>();
    List<String> cmd = new ArrayList<>();
    cmd.add("getent");
    for (String a : args) {
      cmd.add(a);
    }
    try {
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      try (BufferedReader r = new BufferedReader(
          new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = r.readLine()) != null) {
          out.add(line);
        }
      }
      if (p.waitFor() != 0) {
        out.clear();
      }
    } catch (IOException e) {
      out.clear();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      out.clear();
    }
    return out;
  }

  private static String[] passwdByName(String user) {
    if (user == null || user.isEmpty()) {
      throw new SecurityException("No user name given");
    }
    String[] f = lookup(PASSWD, "passwd", 0, user);
    if (f == null || f.length < 4) {
      throw new SecurityException("Unknown user " + user);
    }
    return f;
  }

  public int getUserId(String user) {
    return Integer.parseInt(passwdByName(user)[2]);
  }

  public String getUsername(int uid) {
    String[] f = lookup(PASSWD, "passwd", 2, Integer.toString(uid));
    if (f == null) {
      throw new SecurityException("Unknown uid " + uid);
    }
    return f[0];
  }

  public int getGroupId(String group) {
    if (group == null || group.isEmpty()) {
      throw new SecurityException("No group name given");
    }
    String[] f = lookup(GROUP, "group", 0, group);
    if (f == null || f.length < 3) {
      throw new SecurityException("Unknown group " + group);
    }
    return Integer.parseInt(f[2]);
  }

  public String getGroupname(int gid) {
    String[] f = lookup(GROUP, "group", 2, Integer.toString(gid));
    if (f == null) {
      throw new SecurityException("Unknown gid " + gid);
    }
    return f[0];
  }

  /** The user's gids: the primary group first, then every group that lists the user. */
  public int[] getGroups(String user) {
    String[] pw = passwdByName(user);
    Set<Integer> gids = new LinkedHashSet<>();
    gids.add(Integer.parseInt(pw[3]));
    try (BufferedReader r = new BufferedReader(new FileReader(GROUP))) {
      String line;
      while ((line = r.readLine()) != null) {
        addIfMember(gids, line, user);
      }
    } catch (IOException e) {
      // only the name service is left
    }
    for (String line : getent("group")) {
      addIfMember(gids, line, user);
    }
    int[] out = new int[gids.size()];
    int i = 0;
    for (Integer g : gids) {
      out[i++] = g;
    }
    return out;
  }

  private static void addIfMember(Set<Integer> gids, String line, String user) {
    String[] f = line.split(":", -1);
    if (f.length < 4 || f[3].isEmpty()) {
      return;
    }
    for (String m : f[3].split(",")) {
      if (m.trim().equals(user)) {
        gids.add(Integer.parseInt(f[2]));
        return;
      }
    }
  }

  /** The names of the group's members: those it lists, then those whose primary group it is. */
  public String[] getGroupInfo(String group) {
    String[] f = lookup(GROUP, "group", 0, group);
    if (f == null || f.length < 3) {
      return null;
    }
    Set<String> members = new LinkedHashSet<>();
    if (f.length > 3 && !f[3].isEmpty()) {
      for (String m : f[3].split(",")) {
        members.add(m.trim());
      }
    }
    try (BufferedReader r = new BufferedReader(new FileReader(PASSWD))) {
      String line;
      while ((line = r.readLine()) != null) {
        String[] pw = line.split(":", -1);
        if (pw.length > 3 && pw[3].equals(f[2])) {
          members.add(pw[0]);
        }
      }
    } catch (IOException e) {
      // members listed in the group entry only
    }
    return members.toArray(new String[0]);
  }

  /** The user this process runs as. */
  public String getLoggedinUsername() {
    return System.getProperty("user.name");
  }
}
