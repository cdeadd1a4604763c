package com.galvitor.util;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Looks up entities in the LDAP directory the settings name: mapr.ldap.url (e.g.
 * ldap://127.0.0.1:389), mapr.ldap.basedn, and optionally mapr.ldap.binddn,
 * mapr.ldap.bindpassword, mapr.ldap.user.attribute (uid), mapr.ldap.group.attribute (cn) and
 * mapr.ldap.email.attribute (mail).
 */
public class LDAPUtil {

  /**
   * The e-mail address of the user (isGroup false) or group (isGroup true) of that name, null
   * when the entry has none. Throws NamingException when the directory cannot be asked.
   */
  public static String getEmailAddress(Properties props, String name, boolean isGroup)
      throws NamingException {
    String url = props.getProperty("mapr.ldap.url");
    String base = props.getProperty("mapr.ldap.basedn", "");
    if (url == null || url.isEmpty()) {
      throw new NamingException("mapr.ldap.url is not set");
    }
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, url);
    String bindDn = props.getProperty("mapr.ldap.binddn");
    if (bindDn != null && !bindDn.isEmpty()) {
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, bindDn);
      env.put(Context.SECURITY_CREDENTIALS, props.getProperty("mapr.ldap.bindpassword", ""));
    }
    String nameAttr = isGroup ? props.getProperty("mapr.ldap.group.attribute", "cn")
                              : props.getProperty("mapr.ldap.user.attribute", "uid");
    String mailAttr = props.getProperty("mapr.ldap.email.attribute", "mail");
    DirContext ctx = new InitialDirContext(env);
    try {
      SearchControls sc = new SearchControls();
      sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
      sc.setReturningAttributes(new String[] {mailAttr});
      NamingEnumeration<SearchResult> res =
          ctx.search(base, "(" + nameAttr + "={0})", new Object[] {name}, sc);
      try {
        while (res.hasMore()) {
          Attribute a = res.next().getAttributes().get(mailAttr);
          if (a != null && a.size() > 0) {
            return a.get(0).toString();
          }
        }
      } finally {
        res.close();
      }
      return null;
    } finally {
      ctx.close();
    }
  }
}
